/*
 * Holds twelve values fixed at construction and, when call() runs, hands them to
 * JozveshoEngine.transcribeChunk and returns whatever it returns, so the
 * work can be run later through the Callable interface.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

public final class TranscribeChunkCallable
implements Callable {
    public final Context context;
    public final List keys;
    /**
     * requestId and usageSink are declared here, after keys; the constructor and call() take them
     * last.
     */
    public final String requestId;
    public final List usageSink;
    public final String base;
    public final SmartModelRouter.Route route;
    public final String promptContext;
    public final AudioChunker.Chapter chunk;
    public final JozveshoEngine.Progress progress;
    public final int index;
    public final int total;
    public final String boardHint;

    public TranscribeChunkCallable(Context context, List keys, String base, SmartModelRouter.Route route, String promptContext, AudioChunker.Chapter chunk, JozveshoEngine.Progress progress, int index, int total, String boardHint, String requestId, List usageSink) {
        this.context = context;
        this.keys = keys;
        this.base = base;
        this.route = route;
        this.promptContext = promptContext;
        this.chunk = chunk;
        this.progress = progress;
        this.index = index;
        this.total = total;
        this.boardHint = boardHint;
        this.requestId = requestId;
        this.usageSink = usageSink;
    }

    @Override
    public final Object call() throws Exception {
        // Four String fields and two List fields share types, so the fields must stay aligned
        // with the constructor parameters by position, or values would swap without any type
        // error.
        return JozveshoEngine.transcribeChunk(this.context, this.keys, this.base, this.route, this.promptContext, this.chunk, this.progress, this.index, this.total, this.boardHint, this.requestId, this.usageSink);
    }
}
