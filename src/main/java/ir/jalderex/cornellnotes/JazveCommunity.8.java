/*
 * Handles the community screen's flows for publishing a note, reporting content and uploading a
 * picked file, all on behalf of a MainActivity host. Each flow wraps blocking server calls in
 * runNetwork and puts screen updates back through runUi. The closed flag and the revision counter
 * let late callbacks see that the screen has moved on, and they then drop their result. Upload
 * dialogs are kept in activeDialogs while they are open.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class JazveCommunity {
    private boolean closed;
    private int homeFilter;
    /**
     * Flows save a copy of this when they start, and a callback whose copy no longer matches
     * leaves the screen alone.
     */
    private int revision;
    private final List<AlertDialog> activeDialogs = new ArrayList<>();
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;
    private final JazvePreviewEngine previews;

private void submitPublication(JSONObject item, JSONObject snapshot, String classId,
 String visibility, JSONArray sourceIds) {
  LinearLayout status = screen("در حال آماده سازی انتشار", 2);
  // If revision changes while previews render, the upload step is skipped entirely.
  int rev = revision;
    TextView progress = ui.text("ساخت پیش نمایش واقعی جزوه…", 14, false); status.addView(progress);
  previews.render(snapshot, previewFiles -> { if (closed || rev != revision) return; runNetwork(() -> {
   try {
    JSONArray previewIds = new JSONArray();
      for (File preview : previewFiles) {
        // Checked before each preview upload, so a cancelled worker stops before the next file;
        // the InterruptedIOException falls into the catch below.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        previewIds.put(client.upload(preview, "preview.png", "image/png", null).getString("id"));
   }
    JSONObject content=new JSONObject().put("notes",snapshot.getJSONObject("notes")).put("details",snapshot.optJSONObject("details"));
    // local_revision is the hash of the same content string that is sent as snapshot, so the two
    // always describe the same payload.
    JSONObject document=client.request("POST","/v1/documents",new JSONObject().put("local_revision",KnowledgeSnapshot.hash(content.toString())).put("title",item.optString("title")).put("course",item.optString("course")).put("snapshot",content));
    JSONObject body=new JSONObject().put("document_id",document.getString("id")).put("visibility",visibility).put("preview_ids",previewIds).put("source_ids",sourceIds);
    // classroom_id is included only when a class was chosen; otherwise the field is absent.
    if(classId!=null) body.put("classroom_id",classId); JSONObject out=client.request("POST","/v1/publications",body);
    // A pending review_status takes priority over the visibility message. Home is reloaded in
    // every case, but the new publication opens only if no newer flow has started.
    runUi(()->{toast("pending".equals(out.optString("review_status"))?"جزوه ذخیره شد و برای انتشار عمومی در صف بررسی است.":visibility.equals("private")?"نسخه خصوصی ذخیره شد.":"جزوه با دسترسی انتخاب شده منتشر شد."); loadHome(homeFilter); if(rev==revision) openPublication(out.optString("id"));
   });
  } catch (Exception e) { runUi(()->{ if(rev==revision){progress.setText(message(e)); status.addView(ui.button("بازگشت به جزوه ها", false, () -> host.communityTab(1)), ui.margin(16));}});
  } });
 });
  }

/**
 * Reasons shorter than five characters are refused locally with no request sent; for example
 * "spam" (4 characters) is rejected.
 */
private void report(String type, String id) { textPrompt("دلیل گزارش", reason->{ if(reason.length()<5){toast("دلیل گزارش را کامل تر بنویس."); return;}
  mutate(()->client.request("POST","/v1/reports",new JSONObject().put("target_type",type).put("target_id",id).put("reason",reason)),()->toast("گزارش برای بررسی ثبت شد."));}); }

private void pickUpload(String mime, Consumer<JSONObject> consumer) {
  // With no signed-in user, the sign-in flow starts instead and the picker never opens.
  if (!client.signedIn()) { signIn(); return; }
  host.communityPickFile(mime, uri -> {
    if (closed || host.isFinishing()) return;
      LinearLayout box = ui.column(); box.setPadding(ui.dp(20),ui.dp(16),ui.dp(20),ui.dp(16));
    TextView progress = ui.text("در حال ارسال فایل…", 14, false); box.addView(progress);
    AlertDialog dialog = JazveDialogs.builder(host, ui.theme)
        .setTitle("ارسال فایل انتخاب شده").setView(box).setCancelable(false).create();
    // The dialog is registered here so it can be tracked until dismissDialog runs.
    activeDialogs.add(dialog); dialog.show(); runNetwork(() -> {
      File temporary = null;
      try {
        String name = "فایل کلاس", kind = "application/octet-stream";
        try (Cursor metadata = host.getContentResolver().query(uri,
            new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          // If the provider gives no display name, the default name set above is kept.
          if (metadata != null && metadata.moveToFirst() && !metadata.isNull(0))
              name = metadata.getString(0);
        }
        String resolved = host.getContentResolver().getType(uri);
        if (resolved != null) kind = resolved;
        temporary = File.createTempFile("social-upload-", ".bin", host.getCacheDir());
        // Copy the picked content into a temporary file, capped at 256 MiB
        try (InputStream in = host.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temporary)) {
          if (in == null) throw new IOException("فایل خوانده نشد."); byte[] b = new byte[65536];
          long total = 0; for (int n; (n = in.read(b)) != -1; ) { total += n;
            // The limit is checked before each write. A read that pushes the total past 268435456
            // bytes aborts without writing that chunk, and the temporary file is still deleted in
            // finally.
            if (total > 256L * 1024L * 1024L) throw new IOException("فایل برای اشتراک در کلاس بزرگ است.");
            out.write(b, 0, n); }
        }
        JSONObject uploaded = client.upload(temporary, name, kind, p ->
            runUi(() -> progress.setText("در حال ارسال فایل (" + JozveshoEngine.persianDigits(p) + "٪)")));
        // Closing the dialog and handing over the result happen in one UI task, so the consumer
        // never runs while the progress dialog is still showing.
        runUi(() -> { dismissDialog(dialog); consumer.accept(uploaded); });
      } catch (Exception e) { runUi(() -> { dismissDialog(dialog); toast(message(e)); }); }
      finally { if (temporary!=null) temporary.delete(); }
    });
  });
}

void logout() { host.studentLogout(); }

}
