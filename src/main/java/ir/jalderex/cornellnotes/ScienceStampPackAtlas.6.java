/*
 * Draws science stamp illustrations onto an Android Canvas, with every coordinate laid out on a
 * 0–100 grid and multiplied by k, so each drawing fills a square k*100 pixels wide. Each drawer
 * reads the spec string of an ASpec to choose a variant and draws with the caller's ink, shade and
 * text paints, plus shape helpers from JozveStampArt. Drawers leave ink with whatever colour and
 * stroke width they set last. shade is returned with its shader cleared. Each drawer always
 * returns true.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

// JOZVE PROFESSIONAL DRAWING ATLAS.
final class ScienceStampPackAtlas {
    /**
     * Immutable holder. The drawers here read spec to choose the variant. drawCircuit falls back
     * to label when its own label field is empty.
     */
    static final class ASpec {
        final String engine;
        final String spec;
        final int tint;
        final String label;
        ASpec(String e, String s, int t, String l){ engine=e; spec=s; tint=t; label=l; }
    }

    // MEDICINE: ECG rhythm strips, EEG bands and capnograms traced over a grid plate.
    private static boolean drawEcg(Canvas canvas, ASpec spec, int[] pal, float k, Paint ink, Paint shade, Paint text, int outline) {
        // The plate covers x 7..93 and y 14..86. The wave paths below start no earlier than x=10
        // and end by x=90, so they stay inside it.
        RectF plate = new RectF(7*k,14*k,93*k,86*k);
        shade.setShader(new LinearGradient(plate.left,plate.top,plate.right,plate.bottom,0xFFFFF5F2,0xFFFDE6DF,Shader.TileMode.CLAMP));
        // The shader is cleared right after the fill so later shapes painted with shade do not
        // inherit the gradient.
        canvas.drawRoundRect(plate,8*k,8*k,shade); shade.setShader(null);
        ink.setColor(0x30C5542E); ink.setStrokeWidth(0.7f*k);
        // p takes the values 18, 29, 40, 51, 62, 73 and 84, and each value gives one vertical and
        // one horizontal grid line.
        for(int p=18;p<=84;p+=11){ canvas.drawLine(p*k,14*k,p*k,86*k,ink); canvas.drawLine(7*k,p*k,93*k,p*k,ink); }
        // The border is stroked after the grid so it sits on top of the grid lines.
        ink.setColor(outline); ink.setStrokeWidth(1.5f*k); canvas.drawRoundRect(plate,8*k,8*k,ink);
        // The baseline is y=56. c is the stroke colour, and each branch sets it again before the
        // path is drawn.
        Path wave = new Path(); wave.moveTo(10*k,56*k); int c=JozveStampArt.PAL_TERRA[3];
        switch(spec.spec){
            case "AFIB": case "VFIB": case "TORSADES":
                // There are 51 samples 1.6 apart, spanning x 10..90. Amplitude is 18 for VFIB, a
                // sine envelope of up to 20 for TORSADES, and 4 for AFIB. AFIB also spikes at
                // i=12, 31 and 43 (x=29.2, 59.6, 78.8), rising to y=22 and then dropping to 66.
                for(int i=0;i<=50;i++){ float x=(10+i*1.6f)*k; float amp=spec.spec.equals("VFIB")?18:spec.spec.equals("TORSADES")?(float)(Math.sin(i*.14)*20):4; float y=(56+amp*(float)Math.sin(i*1.4))*k; if(spec.spec.equals("AFIB")&&(i==12||i==31||i==43)){ wave.lineTo(x,22*k); wave.lineTo(x+2*k,66*k);} else wave.lineTo(x,y);} c=JozveStampArt.PAL_TERRA[3]; break;
            case "AFLUTTER":
                // Eight sawtooth teeth, 10 units wide, run from x=10 to 90 and alternate between
                // y=42 and y=58.
                for(int i=0;i<8;i++){ float x=(10+i*10)*k; wave.lineTo(x+5*k,42*k); wave.lineTo(x+10*k,58*k);} c=JozveStampArt.PAL_TERRA[3]; break;
            case "VTACH":
                // Five wide complexes, 16 units each, cover x 10..90.
                for(int i=0;i<5;i++){ float x=(10+i*16)*k; wave.lineTo(x+5*k,22*k); wave.lineTo(x+11*k,76*k); wave.lineTo(x+16*k,54*k);} c=JozveStampArt.PAL_TERRA[3]; break;
            case "AVB1":
                // A P bump at 18..26 is followed by a long flat run to x=48 before the QRS, and
                // then a T bump.
                wave.lineTo(18*k,56*k); wave.quadTo(22*k,46*k,26*k,56*k); wave.lineTo(48*k,56*k); wave.lineTo(52*k,20*k); wave.lineTo(56*k,66*k); wave.lineTo(60*k,56*k); wave.quadTo(68*k,42*k,76*k,56*k); wave.lineTo(90*k,56*k); c=JozveStampArt.PAL_TERRA[3]; break;
            case "AVB3":
                // P waves march on regardless; a single dissociated QRS is drawn apart from them
                for(int bx:new int[]{18,42,66,84}){ wave.lineTo((bx-4)*k,56*k); wave.quadTo(bx*k,46*k,(bx+4)*k,56*k);}
                // moveTo lifts the pen, so this QRS is not joined to the P-wave chain drawn before
                // it.
                wave.moveTo(50*k,56*k); wave.lineTo(55*k,22*k); wave.lineTo(61*k,74*k); wave.lineTo(66*k,56*k); c=JozveStampArt.PAL_TERRA[3]; break;
            case "SVT":
                // Six narrow beats 13 units apart, starting at x=12. The last one ends at
                // 12+5*13+12=89.
                for(int i=0;i<6;i++){ float x=(12+i*13)*k; wave.lineTo(x+3*k,56*k); wave.lineTo(x+6*k,20*k); wave.lineTo(x+9*k,64*k); wave.lineTo(x+12*k,56*k);} c=JozveStampArt.PAL_TERRA[3]; break;
            case "STEMI": case "NSTEMI":
                // Because y grows downward, st=36 sets the ST segment above the 56 baseline for
                // STEMI and st=68 sets it below for NSTEMI. The T curve's control point sits 8
                // units above st.
                float st=spec.spec.equals("STEMI")?36:68; wave.lineTo(24*k,56*k); wave.quadTo(28*k,48*k,32*k,56*k); wave.lineTo(38*k,56*k); wave.lineTo(44*k,20*k); wave.lineTo(50*k,st*k); wave.quadTo(62*k,st*k-8*k,74*k,56*k); wave.lineTo(90*k,56*k); c=JozveStampArt.PAL_TERRA[3]; break;
            default:
                if(spec.spec.startsWith("EEG_")){
                    // The frequency factor is 2, 4 or 8 for DELTA, THETA or ALPHA, and 14 for any
                    // other EEG_ spec. The trace centres on y=50 with amplitude 18 over 57 samples
                    // from x=10 to 89.52. The moveTo at i=0 replaces the pending start point at
                    // the baseline.
                    float freq = spec.spec.equals("EEG_DELTA")?2:spec.spec.equals("EEG_THETA")?4:spec.spec.equals("EEG_ALPHA")?8:14; c=JozveStampArt.PAL_LILAC[3]; for(int i=0;i<=56;i++){ float x=(10+i*1.42f)*k; float y=(50 - 18*(float)Math.sin(i*.12*freq))*k; if(i==0) wave.moveTo(x,y); else wave.lineTo(x,y);}
                } else if(spec.spec.startsWith("CAPNO")){
                    // Two breaths, 40 units apart, drop to y=72. CAPNO_OBS rises along a curve to
                    // 26, while every other CAPNO spec steps straight up to 28 and then runs flat.
                    c=JozveStampArt.PAL_COBALT[3]; for(int i=0;i<2;i++){ float x=(12+i*40)*k; wave.lineTo(x+6*k,72*k); if(spec.spec.equals("CAPNO_OBS")){ wave.quadTo(x+16*k,42*k,x+32*k,26*k);} else { wave.lineTo(x+10*k,28*k); wave.lineTo(x+32*k,26*k);} wave.lineTo(x+36*k,72*k);}
                } else {
                    // generic P-QRS-T beats; bundle branch blocks and PVCs get a wider QRS, hyperkalemia a peaked T
                    int total=spec.spec.equals("TACHY")?3:spec.spec.equals("BRADY")?1:2;
                    // Every beat is laid out as fractions of step=80/total. For example, with
                    // total=2, step=40 and the first beat at bx=10: the P bump spans 15.6..22. A
                    // narrow QRS (w=.06) peaks at x=28, bottoms at 29.2 and returns at 30.16.
                    // LBBB, RBBB and PVC widen w to .14, and HYPER_K raises the T control point
                    // from y=40 to 20.
                    float step=80f/total; for(int i=0;i<total;i++){ float bx=i*step+10; wave.lineTo((.14f*step+bx)*k,56*k); wave.quadTo((.22f*step+bx)*k,46*k,(.3f*step+bx)*k,56*k); float w=spec.spec.equals("LBBB")||spec.spec.equals("RBBB")||spec.spec.equals("PVC")?.14f:.06f; wave.lineTo((.42f*step+bx)*k,56*k); wave.lineTo(((.5f*w+.42f)*step+bx)*k,20*k); wave.lineTo(((w+.42f)*step+bx)*k,68*k); wave.lineTo(((w*1.4f+.42f)*step+bx)*k,56*k); wave.quadTo((.74f*step+bx)*k,(spec.spec.equals("HYPER_K")?20:40)*k,(.88f*step+bx)*k,56*k); wave.lineTo((bx+step)*k,56*k);}
                }
                break;
        }
        // The stroke width is applied only here, so the grid's 0.7 and the outline's 1.5 widths do
        // not affect the wave.
        ink.setColor(c); ink.setStrokeWidth(2.2f*k); canvas.drawPath(wave,ink); return true;
    }

    // -----------------------------------------------------------------------------------------
    // ELECTRONICS / COMMUNICATION / CONTROL
    // -----------------------------------------------------------------------------------------
    private static boolean drawCircuit(Canvas canvas, ASpec spec, int[] pal, float k, Paint ink, Paint shade, Paint text, int outline) {
        // The spec has the form TYPE:label with an optional third field. A missing label becomes
        // the empty string.
        String[] p=spec.spec.split(":"); String type=p[0]; String label=p.length>1?p[1]:"";
        if ("GATE".equals(type)) {
            // The input count defaults to 2 when there is no third field, and is always clamped to
            // the range 2..4.
            int inputs=p.length>2?Math.max(2,Math.min(4,pi(p[2],2))):2;
            // Input leads are spaced evenly from y=30 to 70. For example, 3 inputs give leads at
            // 30, 50 and 70.
            for(int i=0;i<inputs;i++){ float y=(30+i*(40f/Math.max(1,inputs-1)))*k; JozveStampArt.drawTubularBond(canvas,8*k,y,28*k,y,1,k,ink,outline); }
            JozveStampArt.drawTubularBond(canvas,72*k,50*k,92*k,50*k,1,k,ink,outline);
            Path gate=new Path();
            // Any label containing OR (OR, NOR, XOR, XNOR) gets the curved body. Labels starting
            // with X also get an extra curved line at x=20.
            if(label.contains("OR")) { gate.moveTo(26*k,24*k); gate.quadTo(56*k,24*k,72*k,50*k); gate.quadTo(56*k,76*k,26*k,76*k); gate.quadTo(36*k,50*k,26*k,24*k); gate.close(); JozveStampArt.paintWatercolorShape(canvas,gate,new RectF(26*k,24*k,72*k,76*k),pal,true,k,ink,shade,outline); if(label.startsWith("X")){ Path p2=new Path(); p2.moveTo(20*k,24*k); p2.quadTo(30*k,50*k,20*k,76*k); canvas.drawPath(p2,ink);} }
            else { gate.moveTo(28*k,24*k); gate.lineTo(50*k,24*k); gate.arcTo(new RectF(28*k,24*k,72*k,76*k),-90,180,false); gate.lineTo(28*k,76*k); gate.close(); JozveStampArt.paintWatercolorShape(canvas,gate,new RectF(28*k,24*k,72*k,76*k),pal,true,k,ink,shade,outline); }
            // An output bubble marks inverted gates. The separate XNOR test is needed because XNOR
            // starts with X rather than N.
            if(label.startsWith("N")||label.contains("XNOR")) JozveStampArt.drawWatercolorSphere(canvas,76*k,50*k,4.8f*k,JozveStampArt.PAL_AMBER,k,ink,shade,outline);
        } else if ("OPAMP".equals(type)) {
            Path tri=new Path(); tri.moveTo(28*k,24*k); tri.lineTo(28*k,76*k); tri.lineTo(74*k,50*k); tri.close(); JozveStampArt.paintWatercolorShape(canvas,tri,new RectF(28*k,24*k,74*k,76*k),JozveStampArt.PAL_COBALT,true,k,ink,shade,outline);
            JozveStampArt.drawTubularBond(canvas,8*k,38*k,28*k,38*k,1,k,ink,outline); JozveStampArt.drawTubularBond(canvas,8*k,62*k,28*k,62*k,1,k,ink,outline); JozveStampArt.drawTubularBond(canvas,74*k,50*k,92*k,50*k,1,k,ink,outline);
            // A feedback line runs from the upper input lead at x=20, up to y=15, across, and down
            // to the output at x=82.
            ink.setColor(outline); canvas.drawLine(20*k,38*k,20*k,15*k,ink); canvas.drawLine(20*k,15*k,82*k,15*k,ink); canvas.drawLine(82*k,15*k,82*k,50*k,ink); JozveStampArt.drawSparkNode(canvas,50*k,15*k,3.6f*k,k,ink,shade);
            // The minus sign sits beside the upper input at y=38 and the plus sign beside the
            // lower input at y=62.
            text.setColor(outline); text.setTextSize(10*k); canvas.drawText("−",36*k,42*k,text); canvas.drawText("+",36*k,65*k,text); JozveStampArt.drawMiniBadge(canvas,52*k,86*k,label,pal,k,ink,shade,text);
        } else if ("CONV".equals(type) || "FILT".equals(type)) {
            JozveStampArt.drawTubularBond(canvas,8*k,28*k,92*k,28*k,1,k,ink,outline); JozveStampArt.drawTubularBond(canvas,8*k,76*k,92*k,76*k,1,k,ink,outline);
            // The vertical at x=68 leaves a gap from 47 to 57, where the two plates drawn next
            // (46..50 and 55..59) sit.
            Path box=new Path(); box.addRoundRect(new RectF(26*k,19*k,52*k,37*k),5*k,5*k,Path.Direction.CW); JozveStampArt.paintWatercolorShape(canvas,box,new RectF(26*k,19*k,52*k,37*k),JozveStampArt.PAL_AMBER,true,k,ink,shade,outline); canvas.drawLine(68*k,28*k,68*k,47*k,ink); canvas.drawLine(68*k,57*k,68*k,76*k,ink);
            Path int1=new Path(), int2=new Path(); int1.addRect(56*k,46*k,80*k,50*k,Path.Direction.CW); int2.addRect(56*k,55*k,80*k,59*k,Path.Direction.CW); JozveStampArt.paintWatercolorShape(canvas,int1,new RectF(56*k,46*k,80*k,50*k),JozveStampArt.PAL_AMBER,true,k,ink,shade,outline); JozveStampArt.paintWatercolorShape(canvas,int2,new RectF(56*k,55*k,80*k,59*k),JozveStampArt.PAL_AMBER,true,k,ink,shade,outline); JozveStampArt.drawSparkNode(canvas,68*k,28*k,3.2f*k,k,ink,shade);
            JozveStampArt.drawMiniBadge(canvas,36*k,56*k,label,pal,k,ink,shade,text);
        } else if ("MOD".equals(type)) {
            // The point count is read from the label and is never less than 2. Counts of 16 and 64
            // draw a square grid of dots across 22..78, with side 4 or 6. Any other count places
            // the dots on a circle of radius 27, starting at 45°.
            JozveStampArt.drawChartPlate(canvas,true,k,ink,shade,outline); int qam=Math.max(2,pi(label,4)); if(qam==16||qam==64){ int side=qam==16?4:6; for(int y=0;y<side;y++) for(int x=0;x<side;x++) JozveStampArt.drawWatercolorSphere(canvas,(22+x*(56f/(side-1)))*k,(22+y*(56f/(side-1)))*k,3.3f*k,pal,k,ink,shade,outline); }
            else { ink.setColor(0x55162642); canvas.drawCircle(50*k,50*k,27*k,ink); for(int i=0;i<qam;i++){ double a=i*(Math.PI*2/qam)+Math.PI/4; JozveStampArt.drawWatercolorSphere(canvas,(50+27*(float)Math.cos(a))*k,(50+27*(float)Math.sin(a))*k,4.8f*k,JozveStampArt.PAL_TERRA,k,ink,shade,outline);} }
        } else if ("RF".equals(type)) {
            // The mast runs from y=88 up to 36, and every RF variant sits on it.
            JozveStampArt.drawTubularBond(canvas,50*k,88*k,50*k,36*k,1,k,ink,outline);
            // The four elements shrink by 4.5 units on each side: half-widths 28, 23.5, 19 and
            // 14.5, at y=22, 36, 50 and 64.
            if("YAGI".equals(label)) for(int i=0;i<4;i++){ float half=(28-i*4.5f)*k; JozveStampArt.drawTubularBond(canvas,50*k-half,(22+i*14)*k,50*k+half,(22+i*14)*k,1,k,ink,outline);}
            else if("HORN".equals(label)) { Path h=new Path(); h.moveTo(20*k,42*k); h.lineTo(44*k,42*k); h.lineTo(80*k,18*k); h.lineTo(80*k,82*k); h.lineTo(44*k,58*k); h.lineTo(20*k,58*k); h.close(); JozveStampArt.paintWatercolorShape(canvas,h,new RectF(20*k,18*k,80*k,82*k),pal,true,k,ink,shade,outline); }
            else { JozveStampArt.drawTubularBond(canvas,50*k,36*k,24*k,16*k,1,k,ink,outline); JozveStampArt.drawTubularBond(canvas,50*k,36*k,76*k,16*k,1,k,ink,outline); JozveStampArt.drawSparkNode(canvas,50*k,36*k,4.2f*k,k,ink,shade); ink.setColor(JozveStampArt.PAL_TERRA[2]); for(int r:new int[]{14,24}) canvas.drawArc(new RectF((50-r)*k,(32-r)*k,(50+r)*k,(32+r)*k),-140,100,false,ink); }
        } else if ("CTRL".equals(type)) {
            // The junction sphere sits at (22,42), with an input arrow on its left and an arrow to
            // the block on its right.
            JozveStampArt.drawWatercolorSphere(canvas,22*k,42*k,8.5f*k,JozveStampArt.PAL_AMBER,k,ink,shade,outline); JozveStampArt.drawFilledArrow(canvas,4*k,42*k,13*k,42*k,3.8f*k,ink,shade,outline); JozveStampArt.drawFilledArrow(canvas,31*k,42*k,45*k,42*k,3.8f*k,ink,shade,outline);
            // The return path drops from x=86 to y=78, runs back to x=22, and then points up into
            // the bottom of the junction. The block text defaults to G(s) when the label is empty.
            Path b=new Path(); b.addRoundRect(new RectF(46*k,26*k,82*k,58*k),7*k,7*k,Path.Direction.CW); JozveStampArt.paintWatercolorShape(canvas,b,new RectF(46*k,26*k,82*k,58*k),pal,true,k,ink,shade,outline); JozveStampArt.drawFilledArrow(canvas,82*k,42*k,96*k,42*k,3.8f*k,ink,shade,outline); canvas.drawLine(86*k,42*k,86*k,78*k,ink); canvas.drawLine(86*k,78*k,22*k,78*k,ink); JozveStampArt.drawFilledArrow(canvas,22*k,78*k,22*k,51*k,3.8f*k,ink,shade,JozveStampArt.PAL_TERRA[2]); text.setColor(outline); text.setTextSize(8.5f*k); canvas.drawText(label.isEmpty()?"G(s)":label,64*k,45*k,text);
        } else { JozveStampArt.drawTubularBond(canvas,6*k,50*k,24*k,50*k,1,k,ink,outline); JozveStampArt.drawTubularBond(canvas,76*k,50*k,94*k,50*k,1,k,ink,outline); JozveStampArt.drawWatercolorSphere(canvas,50*k,50*k,27*k,pal,k,ink,shade,outline); JozveStampArt.drawMiniBadge(canvas,50*k,50*k,label.isEmpty()?spec.label:label,pal,k,ink,shade,text); }
        return true;
    }

}
