/*
 * Draws science-themed stamp art onto a Canvas in a 100-unit design space scaled by u, with each
 * motif read from a compact spec string in an ASpec. drawConstellation parses points and edges,
 * drawOrbital picks a shape family from a "type:rotation" spec, and the molecule helpers draw atom
 * pills, ring paths and inset double bonds. Shading and node glyphs come from JozveStampArt's
 * palettes and painters. Paints are shared between calls, so methods that change a shader, color
 * or width either reset or restore it.
 */
package ir.jalderex.cornellnotes;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Static-only holder; every coordinate is written in 0..100 units and multiplied by u, so one
 * drawing fits any stamp size.
 */
final class ScienceStampPackAtlas {

    /**
     * Immutable bundle of a stamp's engine, spec, tint and label; in this class only spec is read.
     */
    static final class ASpec {
        final String engine; final String spec; final int tint; final String label;
        ASpec(String e, String s, int t, String l) { engine=e; spec=s; tint=t; label=l; }
    }

    /** Constellation */

    // Spec format: "x,y;x,y;...|a-b,c-d"; without edges the points are joined in order.
    private static boolean drawConstellation(Canvas c, ASpec st, int[] pal, float u,
                                      Paint stroke, Paint fill, Paint dash,
                                      int tint) {
        // Soft radial glow behind the stars; the shader is cleared after the circle so later fills
        // stay flat.
        fill.setShader(new RadialGradient(50*u, 50*u, 42*u,
                new int[]{0x38162642, 0x223E65C2, 0x00162642},
                new float[]{0f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(50*u, 50*u, 41*u, fill);
        fill.setShader(null);

        // split drops trailing empty strings, so "1,2;3,4|" yields one pack and falls back to
        // chaining the points in order.
        String[] packs = st.spec.split("\\|");
        // An empty point list still gives one entry, which lands at the centre (50,50) because
        // missing or unparsable coordinates default to 50.
        String[] pts = packs[0].split(";");
        float[][] out = new float[pts.length][2];
        for (int i=0;i<pts.length;i++) {
            String[] xy = pts[i].split(",");
            out[i][0] = (xy.length>0 ? pf(xy[0],50f) : 50f) * u;
            out[i][1] = (xy.length>1 ? pf(xy[1],50f) : 50f) * u;
        }

        stroke.setColor(0xAA2B4DA3);
        // With a positive u this is always 1.25u.
        stroke.setStrokeWidth(Math.max(1f*u, 1.25f*u));
        if (packs.length>1 && !packs[1].isEmpty()) {
            // Edge tokens are zero-based point indices; tokens without exactly one dash, or with
            // indices outside the point array, are skipped rather than failing the draw.
            for (String e : packs[1].split(",")) {
                String[] ab = e.split("-");
                if (ab.length!=2) continue;
                int a=pi(ab[0],0), b=pi(ab[1],0);
                if (a<0||a>=out.length||b<0||b>=out.length) continue;
                c.drawLine(out[a][0], out[a][1], out[b][0], out[b][1], stroke);
            }
        } else {
            for (int i=0;i<out.length-1;i++) c.drawLine(out[i][0], out[i][1], out[i+1][0], out[i+1][1], stroke);
        }

        for (int i=0;i<out.length;i++)
            JozveStampArt.drawSparkNode(c, out[i][0], out[i][1], (i==0?4.2f:2.9f)*u, u, stroke, fill);
        return true;
    }

    /** Orbital */

    private static boolean drawOrbital(Canvas c, ASpec st, int[] pal, float u,
                                Paint stroke, Paint fill, Paint dash, int tint) {
        // Spec is "type:degrees"; a missing or bad angle means no rotation.
        String[] bits = st.spec.split(":");
        String t = bits[0];
        float rot = bits.length>1 ? pf(bits[1],0f) : 0f;

        // The three guide axes are drawn before the rotate below, so they stay fixed while the
        // shape turns.
        stroke.setColor(0x44162642);
        stroke.setStrokeWidth(0.95f*u);
        c.drawLine(14*u,50*u,86*u,50*u,stroke);
        c.drawLine(50*u,14*u,50*u,86*u,stroke);
        c.drawLine(24*u,74*u,76*u,26*u,stroke);

        c.save();
        c.rotate(rot, 50*u, 50*u);
        if ("S".equals(t)) {
            JozveStampArt.drawWatercolorSphere(c, 50*u, 50*u, 28*u, pal, u, stroke, fill, tint);
            // The inner white ring appears only when the spec asks for more than 1 degree of
            // rotation.
            if (rot>1f) {
                stroke.setColor(0x66FFFFFF);
                c.drawCircle(50*u,50*u,16*u, stroke);
            }
        } else if ("P".equals(t) || "P3".equals(t) || "HYBRID".equals(t)) {
            // Upper lobe spans 50-rLobe to 50; the lower oval's half-width is rWaist*0.52, e.g.
            // 15.6u wide each side and 30u tall for "P", but only 7.28u and 14u for "HYBRID".
            float rLobe = "HYBRID".equals(t) ? 34f : 30f;
            float rWaist = "HYBRID".equals(t) ? 14f : 30f;
            Path a = new Path();
            a.addOval(new RectF(34*u,(50f-rLobe)*u,66*u,50*u), Path.Direction.CW);
            Path b = new Path();
            b.addOval(new RectF((50f-rWaist*0.52f)*u,50*u,(rWaist*0.52f+50f)*u,(rWaist+50f)*u), Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c,a,new RectF(34*u,(50f-rLobe)*u,66*u,50*u),JozveStampArt.PAL_COBALT,true,u,stroke,fill,tint);
            JozveStampArt.paintWatercolorShape(c,b,new RectF(34*u,50*u,66*u,(rWaist+50f)*u),JozveStampArt.PAL_TERRA,true,u,stroke,fill,tint);
            if ("P3".equals(t)) {
                stroke.setColor(0xBBFFFFFF);
                stroke.setStrokeWidth(1.5f*u);
                c.drawCircle(50*u,50*u,16*u, stroke);
            }
            dash.setColor(tint);
            dash.setTextSize(9*u);
            // The plus sits just under half a lobe above centre, e.g. y = 35.6u when rLobe is 30.
            c.drawText("+", 50f*u, (50f-rLobe*0.48f)*u, dash);
        } else if ("DZ2".equals(t)) {
            Path a = new Path();
            a.addOval(new RectF(36*u,14*u,64*u,50*u), Path.Direction.CW);
            Path b = new Path();
            b.addOval(new RectF(36*u,50*u,64*u,86*u), Path.Direction.CW);
            Path ring = new Path();
            ring.addOval(new RectF(18*u,41*u,82*u,59*u), Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c,a,new RectF(36*u,14*u,64*u,50*u),JozveStampArt.PAL_COBALT,true,u,stroke,fill,tint);
            JozveStampArt.paintWatercolorShape(c,b,new RectF(36*u,50*u,64*u,86*u),JozveStampArt.PAL_COBALT,true,u,stroke,fill,tint);
            JozveStampArt.paintWatercolorShape(c,ring,new RectF(18*u,41*u,82*u,59*u),JozveStampArt.PAL_AMBER,false,u,stroke,fill,tint);
        } else if ("ANTI".equals(t)) {
            Path a = new Path();
            a.addOval(new RectF(14*u,26*u,42*u,74*u), Path.Direction.CW);
            Path b = new Path();
            b.addOval(new RectF(58*u,26*u,86*u,74*u), Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c,a,new RectF(14*u,26*u,42*u,74*u),JozveStampArt.PAL_COBALT,true,u,stroke,fill,tint);
            JozveStampArt.paintWatercolorShape(c,b,new RectF(58*u,26*u,86*u,74*u),JozveStampArt.PAL_TERRA,true,u,stroke,fill,tint);
            stroke.setColor(JozveStampArt.PAL_TERRA[3]);
            stroke.setStrokeWidth(1.6f*u);
            // Dashes are 5 units long every 10 units, from y=14 to y=80, giving seven segments.
            for (int y=14;y<=80;y+=10) c.drawLine(50*u,y*u,50*u,(y+5)*u, stroke);
        } else {
            // Any unrecognised type falls through to here, so it draws four petals; only "F" gets
            // six.
            int petals = "F".equals(t) ? 6 : 4;
            for (int i=0;i<petals;i++) {
                c.save();
                c.rotate(i*(360f/petals),50*u,50*u);
                Path p = new Path();
                p.addOval(new RectF(40*u,16*u,60*u,50*u), Path.Direction.CW);
                // Petals alternate cobalt and terra by index and are each rotated by i*360/petals
                // around the centre.
                JozveStampArt.paintWatercolorShape(c,p,new RectF(40*u,16*u,60*u,50*u),(i%2==0?JozveStampArt.PAL_COBALT:JozveStampArt.PAL_TERRA),false,u,stroke,fill,tint);
                c.restore();
            }
        }
        c.restore();
        // Drawn after restore, but at the centre, so the rotation would not have moved it anyway.
        JozveStampArt.drawSparkNode(c,50*u,50*u,3*u,u,stroke,fill);
        return true;
    }

    /** 2D molecule */

    // Picks a palette for an atom pill based on its symbol.
    private static int[] atomPal(String sym) {
        // Checks run in order, so "COOH" matches the oxygen rule before any other, "NH2" takes
        // cobalt, and plain "C" or "H" falls through to lilac.
        if (sym==null) return JozveStampArt.PAL_SLATE;
        if (sym.startsWith("O") || sym.startsWith("=O") || sym.contains("OH") || sym.contains("COO")) return JozveStampArt.PAL_TERRA;
        if (sym.startsWith("N") || sym.contains("NH")) return JozveStampArt.PAL_COBALT;
        if (sym.startsWith("S") || sym.startsWith("P")) return JozveStampArt.PAL_AMBER;
        if (sym.startsWith("Cl")||sym.startsWith("F")||sym.startsWith("Br")||sym.startsWith("I")) return JozveStampArt.PAL_EMERALD;
        return JozveStampArt.PAL_LILAC;
    }

    // Draws a labeled circular atom pill on canvas with radial fill, colored rim, and centered label.
    private static void drawAtomPill(Canvas c, Paint stroke,
                                      Paint fill, Paint dash,
                                      float cx, float cy,
                                      String label, int[] pal, float tSp, float u) {
        dash.setTextSize(tSp);
        // Radius grows with the label: with tSp=10, a 20-pixel-wide label and u=1 it is max(7.8,
        // 13.2) = 13.2.
        float rAtom = Math.max(tSp * 0.78f, dash.measureText(label)*0.56f + 2*u);
        stroke.setShader(new RadialGradient(cx-rAtom*0.3f, cy-rAtom*0.3f,
                rAtom*1.3f, new int[]{0xFFFFFDF7, pal[0]}, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, rAtom, stroke);
        stroke.setShader(null);
        // The rim borrows the fill paint, so its color and width are saved here and put back after
        // the rim is drawn.
        int sc=fill.getColor(); float sw=fill.getStrokeWidth();
        fill.setColor(pal[3]); fill.setStrokeWidth(Math.max(0.8f*u, 1*u));
        c.drawCircle(cx,cy,rAtom,fill);
        fill.setColor(sc); fill.setStrokeWidth(sw);
        dash.setColor(pal[3]);
        Paint.FontMetrics fm = dash.getFontMetrics();
        // Subtracting half of ascent+descent centres the glyph box vertically on cy.
        c.drawText(label, cx, cy-(fm.ascent+fm.descent)*0.5f, dash);
    }

    // Draws the inner line of a double bond along ring edge i, pulled toward the ring center.
    private static void insetBond(Canvas c, Paint p,
                                   float cx, float cy, float rr, int n,
                                   float rot, int i, int tint) {
        // Edge i runs from vertex i to vertex i+1 of the same ring poly builds, so the inset line
        // lies parallel to that edge.
        double a1=Math.toRadians(rot+i*(360d/n)), a2=Math.toRadians(rot+(i+1)*(360d/n));
        float x1=cx+(float)Math.cos(a1)*rr, y1=cy+(float)Math.sin(a1)*rr;
        float x2=cx+(float)Math.cos(a2)*rr, y2=cy+(float)Math.sin(a2)*rr;
        float len=0.21f;
        // Each endpoint moves 21% of the way to the centre; with rr=20 it ends 15.8 from the
        // centre.
        x1+=(cx-x1)*len; y1+=(cy-y1)*len; x2+=(cx-x2)*len; y2+=(cy-y2)*len;
        int old=p.getColor(); p.setColor(tint);
        float pad=0.14f;
        // The line is then trimmed by 14% at each end so it does not touch the neighbouring edges.
        c.drawLine(x1+(x2-x1)*pad,y1+(y2-y1)*pad, x2+(x1-x2)*pad,y2+(y1-y2)*pad, p);
        p.setColor(old);
    }

    /**
     * Regular n-gon whose first vertex is rot degrees clockwise from the +x axis in canvas
     * coordinates.
     */
    private static Path poly(float cx, float cy, float r, int n, float rot) {
        Path p=new Path();
        for(int i=0;i<n;i++){ double a=Math.toRadians(rot+i*(360d/n)); float x=cx+(float)Math.cos(a)*r, y=cy+(float)Math.sin(a)*r;
            if(i==0)p.moveTo(x,y); else p.lineTo(x,y);
        } p.close(); return p;
    }

    /**
     * Like poly, but with separate x and y radii and the first vertex fixed at angle 0.
     */
    private static Path polySquash(float cx, float cy, float rx, float ry, int n) {
        Path p=new Path();
        for(int i=0;i<n;i++){ double a=i*((Math.PI*2d)/n); float x=cx+(float)Math.cos(a)*rx, y=cy+(float)Math.sin(a)*ry;
            if(i==0)p.moveTo(x,y); else p.lineTo(x,y);
        } p.close(); return p;
    }

    /**
     * Catching Throwable also covers a null string, so a malformed spec falls back to the default
     * instead of aborting the drawing.
     */
    private static int pi(String s,int def){ try{return Integer.parseInt(s.trim());}catch(Throwable t){return def;} }
    private static float pf(String s,float def){ try{return Float.parseFloat(s.trim());}catch(Throwable t){return def;} }
}
