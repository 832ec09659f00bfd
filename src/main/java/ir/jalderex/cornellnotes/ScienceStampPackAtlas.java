/*
 * Loads a tab-separated atlas of science stamp rows once, keeps each row's drawing recipe in a
 * static map keyed by id, and registers the row's category, book and search text with
 * ScienceStampPack. ensureLoaded must succeed before drawAtlas can find any id. It looks for the
 * file in the app assets, then on the class path, then at relative file paths. drawAtlas looks up
 * the stored recipe, builds a palette from its tint, and offers it to two spec-driven renderers
 * before falling back to a switch on the engine name.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import android.graphics.Path;
import android.graphics.RectF;
import java.util.HashSet;
import java.util.Set;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.RadialGradient;

/**
 * Procedural illustrations for science stamps, one per data row in
 * {@code science_atlas.tsv}.
 */
final class ScienceStampPackAtlas {

    /**
     * Parsed recipe for one row: engine picks the fallback renderer, spec is handed to the
     * renderers unparsed, tint is one of the W_ constants, and label comes from the caption
     * column.
     */
    static final class ASpec {
        final String engine;
        final String spec;
        final int tint;
        final String label;

        ASpec(String engine, String spec, int tint, String label) {
            this.engine = engine;
            this.spec = spec;
            this.tint = tint;
            this.label = label;
        }
    }
    /**
     * Packed colour ints that parseTint picks from the row's tint word; drawAtlas turns the chosen
     * one into a palette.
     */
    private static final int W_TEAL = 1276595806;
    private static final int W_BLUE = 1246394562;
    private static final int W_GREEN = 1244621652;
    private static final int W_AMBER = 1559476298;
    private static final int W_RED = 1253587752;
    private static final int W_PURPLE = 1249729446;
    private static final int W_SKY = 1245685702;
    /**
     * Keyed by row id; the first row with a given id wins because later duplicates are skipped
     * while loading.
     */
    private static final Map<String, ASpec> SPECS = new HashMap<>(5500);
    /**
     * Set only after a load that stored at least one row, so a failed or empty load is retried on
     * the next call.
     */
    private static volatile boolean loaded;
    private ScienceStampPackAtlas() {
    }
    /**
     * Passes no Context, so only the class-path and file-path sources are tried.
     */
    static synchronized void registerAll() {
        ensureLoaded(null);
    }
    static synchronized void ensureLoaded(Context context) {
        if (loaded) return;
        InputStream in = null;
        try {
            if (context != null) {
                try {
                    in = context.getAssets().open("science_atlas.tsv");
                } catch (Throwable ignored) { /* fall back to the paths below */ }
            }
            if (in == null) {
                ClassLoader cl = ScienceStampPackAtlas.class.getClassLoader();
                if (cl != null) {
                    in = cl.getResourceAsStream("assets/science_atlas.tsv");
                    if (in == null) in = cl.getResourceAsStream("science_atlas.tsv");
                }
            }
            // These relative paths resolve against the working directory; the first one that is an
            // existing regular file is used.
            if (in == null) {
                String[] paths = {
                        "android/src/main/assets/science_atlas.tsv",
                        "src/main/assets/science_atlas.tsv",
                        "../android/src/main/assets/science_atlas.tsv"
                };
                for (String p : paths) {
                    File f = new File(p);
                    if (f.isFile()) {
                        in = new FileInputStream(f);
                        break;
                    }
                }
            }
            // No source was found, so loaded stays false and a later call can retry.
            if (in == null) return;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8), 32768)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines and lines starting with '#' are treated as comments.
                    if (line.isEmpty() || line.charAt(0) == '#') continue;
                    // The -1 limit keeps trailing empty fields, so a line with seven tabs and
                    // empty last columns still yields eight fields; rows with fewer fields are
                    // skipped silently.
                    String[] p = line.split("\t", -1);
                    if (p.length < 8) continue;
                    String id = p[0];
                    if (SPECS.containsKey(id)) continue;
                    ScienceStampPack.Category cat = parseCat(p[1]);
                    String book = p[2];
                    String page = p[3];
                    String caption = p[4];
                    String engine = p[5];
                    String spec = p[6];
                    int tint = parseTint(p[7]);
                    SPECS.put(id, new ASpec(engine, spec, tint, caption));
                    // Search text is page, book and caption joined by spaces and lowercased with
                    // Locale.ROOT, so the result does not depend on the device language.
                    String search = (page + " " + book + " " + caption).toLowerCase(Locale.ROOT);
                    ScienceStampPack.register(id, cat, book, search, caption);
                }
            }
            loaded = !SPECS.isEmpty();
        } catch (Throwable ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Counts the rows stored so far, which includes rows kept from a load that an exception cut
     * short.
     */
    static int loadedCount() {
        return SPECS.size();
    }
    /**
     * Unknown or malformed category names fall back to CHEM, so the row is still kept.
     */
    private static ScienceStampPack.Category parseCat(String s) {
        try {
            return ScienceStampPack.Category.valueOf(s);
        } catch (Throwable ignored) {
            return ScienceStampPack.Category.CHEM;
        }
    }
    /**
     * Only exact upper-case words match; anything else, including lower-case spellings, becomes
     * W_BLUE.
     */
    private static int parseTint(String s) {
        switch (s) {
            case "TEAL":
                return W_TEAL;
            case "BLUE":
                return W_BLUE;
            case "GREEN":
                return W_GREEN;
            case "AMBER":
                return W_AMBER;
            case "RED":
                return W_RED;
            case "PURPLE":
                return W_PURPLE;
            case "SKY":
                return W_SKY;
            default:
                return W_BLUE;
        }
    }
    /**
     * True when a TSV row exists for this id and one of the renderers drew it.
     */
    static boolean drawAtlas(Canvas canvas, String artKey, float scale, float widthPx,
                             Paint f, Paint s, Paint t, int defStroke) {
        // Returns false for ids that were never loaded, which means every id until ensureLoaded
        // succeeds.
        ASpec a = SPECS.get(artKey);
        if (a == null) return false;
        // The caller's text paint is switched to centre alignment and is not restored afterwards.
        t.setTextAlign(Paint.Align.CENTER);
        int[] pal = JozveStampArt.paletteForTint(a.tint);
        // The two spec-driven renderers get first refusal; the engine switch runs only when both
        // return false.
        if (ScienceStampPackAtlasArt.draw(canvas, a.spec, a.label, pal, scale, f, s, t, -15325630)) {
            return true;
        }
        if (ScienceStampPackAtlasPro.draw(canvas, a.spec, a.label, pal, scale, f, s, t, -15325630)) {
            return true;
        }
        // Unknown engine names return false, so the caller can draw something else.
        switch (a.engine) {
            case "MOL":
                return drawMol(canvas, a, pal, scale, f, s, t, -15325630);
            case "BOHR":
                return drawBohr(canvas, a, pal, scale, f, s, t, -15325630);
            case "CURVE":
                return drawCurve(canvas, a, pal, scale, f, s, t, -15325630);
            case "POLY3D":
                return drawPoly3D(canvas, a, pal, scale, f, s, t, -15325630);
            case "GRAPH":
                return drawGraph(canvas, a, pal, scale, f, s, t, -15325630);
            case "ECG":
                return drawEcg(canvas, a, pal, scale, f, s, t, -15325630);
            case "CIRCUIT":
                return drawCircuit(canvas, a, pal, scale, f, s, t, -15325630);
            case "OPTICS_PHYS":
                return drawOpticsPhys(canvas, a, pal, scale, f, s, t, -15325630);
            case "ANAT_BIO":
                return drawAnatBio(canvas, a, pal, scale, f, s, t, -15325630);
            case "ENG_PID":
                return drawEngPid(canvas, a, pal, scale, f, s, t, -15325630);
            case "EARTH_SPACE":
                return drawEarthSpace(canvas, a, pal, scale, f, s, t, -15325630);
            case "ART_MUSIC":
                return drawArtMusicHum(canvas, a, pal, scale, f, s, t, -15325630);
            case "CONSTELL":
                return drawConstellation(canvas, a, pal, scale, f, s, t, -15325630);
            case "ORBITAL":
                return drawOrbital(canvas, a, pal, scale, f, s, t, -15325630);
            default:
                return false;
        }
    }
    /**
     * Always returns true once it has drawn. pal is indexed up to [3] by the aromatic and bonded
     * layouts, so it needs at least four entries there. The line and txt paints keep the colors
     * and widths set here after the call.
     */
    private static boolean drawMol(Canvas c, ASpec a, int[] pal, float u, Paint line, Paint fill, Paint txt, int ink){
        // split takes a regex, so the pipe is escaped. For example "RING:6|a|v:0=N|b:X" gives
        // engine "RING:6", the aromatic flag, vertex 0 labelled N and badge text X.
        String[] parts = a.spec.split("\\|");
        String engine = parts[0];
        boolean arom = false;
        Map<Integer,String> vert=new HashMap<>();
        Map<Integer,String> side=new HashMap<>();
        Set<Integer> dNodes=new HashSet<>();
        Set<Integer> tNodes=new HashSet<>();
        String badge="";
        // Unknown fields are skipped; a repeated v: or s: key overwrites the earlier label, and
        // the last b: field wins.
        for(int i=1;i<parts.length;i++){
            String p=parts[i];
            if("a".equals(p)) arom=true;
            else if(p.startsWith("d:")) for(String x:p.substring(2).split(",")) dNodes.add(pi(x,-1));
            else if(p.startsWith("t:")) for(String x:p.substring(2).split(",")) tNodes.add(pi(x,-1));
            else if(p.startsWith("v:")){int q=p.indexOf('=');if(q>2)vert.put(pi(p.substring(2,q),0),p.substring(q+1));}
            else if(p.startsWith("s:")){int q=p.indexOf('=');if(q>2)side.put(pi(p.substring(2,q),0),p.substring(q+1));}
            else if(p.startsWith("b:")) badge=p.substring(2);
        }
        if(engine.startsWith("RING:")||"H6".equals(engine)||"H5".equals(engine)){
            // The ring size is clamped to 3..12, so RING:20 draws 12 atoms and RING:2 draws 3.
            int n=engine.startsWith("RING:")?Math.max(3,Math.min(12,pi(engine.substring(5),6)))
                    :("H6".equals(engine)?6:5);
            // With substituents the radius drops from 29u to 21.5u, so side pills at r+19.5u land
            // 41u from the centre instead of 48.5u, keeping them inside the square.
            float cx=50*u,cy=49*u,r=(side.isEmpty()?29:21.5f)*u;
            // Canvas y grows downward, so -90 puts the first vertex straight up; hexagons start at
            // -30 so a vertex still sits at the top.
            float ro=n==6?-30:-90;
            JozveStampArt.paintWatercolorShape(c,poly(cx,cy,r,n,ro),new RectF(cx-r,cy-r,cx+r,cy+r),pal,false,u,line,fill,ink);
            // Aromatic rings get inner bonds on alternating edges: 0, 2 and 4 for hexagons, 1 and
            // 3 for pentagons, none for other sizes.
            if(arom&&n==6) for(int k:new int[]{0,2,4}) insetBond(c,line,cx,cy,r,6,ro,k,pal[3]);
            else if(arom&&n==5){ insetBond(c,line,cx,cy,r,5,ro,1,pal[3]); insetBond(c,line,cx,cy,r,5,ro,3,pal[3]); }
            // Double bond indices outside 0..n-1 are skipped.
            for(int e:dNodes) if(e>=0&&e<n) insetBond(c,line,cx,cy,r,n,ro,e,JozveStampArt.PAL_TERRA[2]);
            // Labelled vertices get no sphere, because their pill is drawn in the later loop.
            for(int i=0;i<n;i++) if(!vert.containsKey(i)){
                double a0=Math.toRadians(ro+i*(360.0/n));
                JozveStampArt.drawWatercolorSphere(c,cx+(float)Math.cos(a0)*r,cy+(float)Math.sin(a0)*r,2.3f*u,pal,u,line,fill,ink);
            }
            for(Map.Entry<Integer,String> e:side.entrySet()){
                // floorMod wraps the key into the ring, so -1 maps to vertex n-1 and n+1 maps to
                // vertex 1.
                double a0=Math.toRadians(ro+Math.floorMod(e.getKey(),n)*(360.0/n));
                float ax=cx+(float)Math.cos(a0)*r,ay=cy+(float)Math.sin(a0)*r;
                float tx=cx+(float)Math.cos(a0)*(r+12.5f*u),ty=cy+(float)Math.sin(a0)*(r+12.5f*u);
                // A leading "=" asks for a double bond to the substituent and is stripped before
                // the text is shown.
                String t=e.getValue();boolean dbl=t.startsWith("=");if(dbl)t=t.substring(1);
                JozveStampArt.drawTubularBond(c,ax,ay,tx,ty,dbl?2:1,u,line,ink);
                drawAtomPill(c,fill,line,txt,cx+(float)Math.cos(a0)*(r+19.5f*u),cy+(float)Math.sin(a0)*(r+19.5f*u),t,atomPal(t),7.8f*u,u);
            }
            // Vertex pills are drawn after the side groups so they cover the inner end of each
            // side bond.
            for(Map.Entry<Integer,String> e:vert.entrySet()){
                double a0=Math.toRadians(ro+Math.floorMod(e.getKey(),n)*(360.0/n));
                drawAtomPill(c,fill,line,txt,cx+(float)Math.cos(a0)*r,cy+(float)Math.sin(a0)*r,e.getValue(),atomPal(e.getValue()),8.8f*u,u);
            }

        } else if("H66".equals(engine)||"H65".equals(engine)||"H666".equals(engine)||"H666p".equals(engine)||"H665".equals(engine)){
            // D = R·1.732 ≈ R√3 is the centre distance of two hexagons sharing an edge; with
            // R=19.5u the H66 centres sit 16.9u either side of x=50.
            float R=("H66".equals(engine)||"H65".equals(engine))?19.5f*u:15*u,D=R*1.732f;
            float[][] c0; int[] ns;
            if("H66".equals(engine)){c0=new float[][]{{50*u-D*.5f,49*u},{50*u+D*.5f,49*u}};ns=new int[]{6,6};}
            else if("H65".equals(engine)){c0=new float[][]{{37*u,49*u},{65*u,49*u}};ns=new int[]{6,5};}
            else if("H666".equals(engine)){c0=new float[][]{{50*u-D,49*u},{50*u,49*u},{50*u+D,49*u}};ns=new int[]{6,6,6};}
            else if("H666p".equals(engine)){float y=57*u;c0=new float[][]{{34*u,y},{50*u,37*u},{66*u,y}};ns=new int[]{6,6,6};}
            else{float y=49*u;c0=new float[][]{{28*u,y},{50*u,y},{72*u,y}};ns=new int[]{6,5,6};}
            // -18 is -90 plus one 72-degree step, so pentagons also keep a vertex pointing
            // straight up.
            for(int i=0;i<c0.length;i++){float ro=ns[i]==6?-30:-18;
                // Even rings use the caller's palette and odd rings use PAL_SLATE, so neighbouring
                // rings differ.
                JozveStampArt.paintWatercolorShape(c,poly(c0[i][0],c0[i][1],R,ns[i],ro),new RectF(c0[i][0]-R,c0[i][1]-R,c0[i][0]+R,c0[i][1]+R),i%2==0?pal:JozveStampArt.PAL_SLATE,false,u,line,fill,ink);
                if(arom&&ns[i]==6) for(int k:new int[]{0,2,4}) insetBond(c,line,c0[i][0],c0[i][1],R,6,ro,k,pal[3]);}
            for(Map.Entry<Integer,String> e:side.entrySet()){
                int i=e.getKey();
                // Side keys 0..3 pick corners: even keys go left (15u), odd keys right (85u), keys
                // below 2 top (24u), the rest bottom (74u); key 3 bonds from (72u,62u) to
                // (85u,74u).
                float bx=i%2==0?15*u:85*u,by=i<2?24*u:74*u;
                JozveStampArt.drawTubularBond(c,i%2==0?28*u:72*u,i<2?36*u:62*u,bx,by,1,u,line,ink);
                drawAtomPill(c,fill,line,txt,bx,by,e.getValue(),atomPal(e.getValue()),7.8f*u,u);
            }
            for(Map.Entry<Integer,String> e:vert.entrySet()){
                int i=e.getKey();
                // Vertex key 0 sits at (37u,33u), key 1 at (65u,65u), and any other key at x=50u
                // with its height chosen by parity.
                float x=(i==0?37:i==1?65:50)*u,y=(i%2==0?33:65)*u;
                drawAtomPill(c,fill,line,txt,x,y,e.getValue(),atomPal(e.getValue()),8.2f*u,u);
            }

        } else if("STEROID".equals(engine)){
            // three hexagons and a five-membered ring
            float[][] rc={{22,62},{41,62},{51,44}};
            // Only the first hexagon gets the true flag and, when aromatic, the inner bonds.
            for(int i=0;i<3;i++){
                float ro=-30,r=12.5f;float cx=rc[i][0]*u,cy=rc[i][1]*u;
                JozveStampArt.paintWatercolorShape(c,poly(cx,cy,r*u,6,ro),new RectF(cx-r*u,cy-r*u,cx+r*u,cy+r*u),pal,i==0,u,line,fill,ink);
                if(arom&&i==0)for(int k:new int[]{0,2,4})insetBond(c,line,cx,cy,r*u,6,ro,k,pal[3]);
            }
            float px2=70*u,py=44*u,rr=11*u;
            JozveStampArt.paintWatercolorShape(c,poly(px2,py,rr,5,-18),new RectF(px2-rr,py-rr,px2+rr,py+rr),JozveStampArt.PAL_AMBER,false,u,line,fill,ink);
            // This short bond off the five-membered ring is always drawn, whatever the spec says.
            JozveStampArt.drawTubularBond(c,77*u,35*u,88*u,24*u,1,u,line,ink);
            for(Map.Entry<Integer,String> e:side.entrySet()){
                // Side key 0 hangs below the first ring; every other key lands on the same
                // top-right spot at (84u,20u).
                if(e.getKey()==0){JozveStampArt.drawTubularBond(c,12*u,68*u,8*u,77*u,1,u,line,ink);drawAtomPill(c,fill,line,txt,14*u,80*u,e.getValue(),atomPal(e.getValue()),7.6f*u,u);}
                else drawAtomPill(c,fill,line,txt,84*u,20*u,e.getValue(),atomPal(e.getValue()),7.6f*u,u);
            }

        } else if("PORPH".equals(engine)){
            float[][] pc={{50,22},{78,50},{50,78},{22,50}};float rp=10.5f;
            for(int i=0;i<4;i++){
                // Each pentagon's start angle turns 90 degrees per ring, so each one faces the
                // same way relative to the centre.
                JozveStampArt.paintWatercolorShape(c,poly(pc[i][0]*u,pc[i][1]*u,rp*u,5,-90+i*90),new RectF(pc[i][0]*u-11*u,pc[i][1]*u-11*u,pc[i][0]*u+11*u,pc[i][1]*u+11*u),JozveStampArt.PAL_AMBER,false,u,line,fill,ink);
                // double bond toward the next ring
                float mx=(pc[i][0]*.7f+pc[(i+1)%4][0]*.3f)*u,my=(pc[i][1]*.7f+pc[(i+1)%4][1]*.3f)*u;
                float nx=(pc[i][0]*.3f+pc[(i+1)%4][0]*.7f)*u,ny=(pc[i][1]*.3f+pc[(i+1)%4][1]*.7f)*u;
                // The double bond runs from 30% to 70% of the way between neighbouring ring
                // centres; ring 0 (50,22) to ring 1 (78,50) gives (58.4u,30.4u) to (69.6u,41.6u).
                JozveStampArt.drawTubularBond(c,mx,my,nx,ny,2,u,line,ink);
                // core to ring lines
                line.setColor(JozveStampArt.PAL_TERRA[2]);c.drawLine(50*u,50*u,(50+(pc[i][0]-50)*.58f)*u,(50+(pc[i][1]-50)*.58f)*u,line);
            }
            // The central sphere is painted after the spokes, which reach 58% of the way to each
            // ring, so it covers their inner ends.
            JozveStampArt.drawWatercolorSphere(c,50*u,50*u,10.5f*u,pal,u,line,fill,ink);
            // The centre label comes from vertex key 0 and falls back to "Fe".
            txt.setColor(ink);txt.setTextSize(9.5f*u);c.drawText(vert.getOrDefault(0,"Fe"),50*u,53.5f*u,txt);

        } else if("HAWORTH6".equals(engine)||"HAWORTH5".equals(engine)){
            // flat sugar ring with its oxygen and two substituents
            int n="HAWORTH6".equals(engine)?6:5;float lo=25*u,hi=75*u;
            // Start angle 0 puts the first vertex at the right edge of the 25u..75u box.
            JozveStampArt.paintWatercolorShape(c,poly(50*u,50*u,lo,n,0),new RectF(lo,lo,hi,hi),pal,true,u,line,fill,ink);
            // The two upright bonds start at mid height on the box's left and right edges, one
            // going up and one going down.
            JozveStampArt.drawTubularBond(c,lo,50*u,lo,26*u,1,u,line,ink);
            JozveStampArt.drawTubularBond(c,hi,50*u,hi,72*u,1,u,line,ink);
            // The ring oxygen pill is placed at fixed coordinates for both ring sizes.
            drawAtomPill(c,fill,line,txt,62*u,28*u,"O",JozveStampArt.PAL_TERRA,8.8f*u,u);
            // Only side keys 0 and 1 are read here, each with a default label.
            drawAtomPill(c,fill,line,txt,lo,20*u,side.getOrDefault(0,"CH\u2082OH"),JozveStampArt.PAL_TEAL,7.2f*u,u);
            drawAtomPill(c,fill,line,txt,hi,78*u,side.getOrDefault(1,"OH"),JozveStampArt.PAL_TERRA,7.8f*u,u);

        } else if(engine.startsWith("CHAIN:")||engine.startsWith("BRANCH:")){
            // The chain length is clamped to 2..11 atoms.
            int n=Math.max(2,Math.min(11,pi(engine.substring(engine.indexOf(':')+1),5)));
            // Atoms spread over 72u; with n=5 the gap is 18u and x runs 14, 32, 50, 68, 86 (times
            // u).
            float x0=14*u,span=72*u,gap=span/Math.max(1,n-1);float[] xs=new float[n],ys=new float[n];
            // Even atoms sit 10u below the midline and odd atoms 10u above, which makes the
            // zigzag.
            for(int i=0;i<n;i++){xs[i]=x0+i*gap;ys[i]=(49+(i%2==0?10:-10))*u;}
            // Bond i joins atoms i and i+1; an index in both lists becomes a triple bond.
            for(int i=0;i+1<n;i++){int ord=tNodes.contains(i)?3:(dNodes.contains(i)?2:1);
                JozveStampArt.drawTubularBond(c,xs[i],ys[i],xs[i+1],ys[i+1],ord,u,line,ink);}
            // The branch hangs from atom n/2, pointing away from the chain; for n=5 it runs from
            // (50u,59u) down to (50u,78u).
            if(engine.startsWith("BRANCH:")){int k=n/2;float bx=xs[k],by=ys[k]+(k%2==0?19:-19)*u;
                JozveStampArt.drawTubularBond(c,xs[k],ys[k],bx,by,1,u,line,ink);
                JozveStampArt.drawWatercolorSphere(c,bx,by,5.2f*u,JozveStampArt.PAL_AMBER,u,line,fill,ink);}
            for(Map.Entry<Integer,String> e:side.entrySet()){
                // Out-of-range keys are clamped onto the end atoms instead of being dropped.
                int i=Math.max(0,Math.min(n-1,e.getKey()));
                float dy=(i%2==0?18:-18)*u;String t=e.getValue();boolean dbl=t.startsWith("=");if(dbl)t=t.substring(1);
                JozveStampArt.drawTubularBond(c,xs[i],ys[i],xs[i],ys[i]+dy,dbl?2:1,u,line,ink);
                // The pill sits at 1.28 times the bond length, about 23u from the atom, just past
                // the bond tip.
                drawAtomPill(c,fill,line,txt,xs[i],ys[i]+dy*1.28f,t,atomPal(t),7.8f*u,u);
            }
            // The sphere radius is 28u/n clamped to 3.6u..6.4u: n=5 gives 5.6u, n=11 gives 3.6u
            // and n=2 gives 6.4u.
            float rz=Math.max(3.6f*u,Math.min(6.4f*u,28f*u/n));
            for(int i=0;i<n;i++){ if(vert.containsKey(i)) drawAtomPill(c,fill,line,txt,xs[i],ys[i],vert.get(i),atomPal(vert.get(i)),8.2f*u,u);
                else JozveStampArt.drawWatercolorSphere(c,xs[i],ys[i],rz,pal,u,line,fill,ink);}

        } else if(engine.startsWith("COORD:")){
            // The ligand count is clamped to 2..8; every ligand shows the same side-0 label.
            int n=Math.max(2,Math.min(8,pi(engine.substring(6),6)));
            String mc=vert.getOrDefault(0,"M"),lc=side.getOrDefault(0,"L");
            // Ligands are evenly spaced on a 31u circle, starting straight up at -π/2.
            for(int i=0;i<n;i++){double a0=2*Math.PI*i/n-Math.PI/2;float lx=50*u+(float)Math.cos(a0)*31*u,ly=50*u+(float)Math.sin(a0)*31*u;
                JozveStampArt.drawTubularBond(c,50*u,50*u,lx,ly,1,u,line,ink);
                JozveStampArt.drawWatercolorSphere(c,lx,ly,7.5f*u,JozveStampArt.PAL_SKY,u,line,fill,ink);
                txt.setColor(ink);txt.setTextSize(7.2f*u);c.drawText(lc,lx,ly+2.6f*u,txt);}
            JozveStampArt.drawWatercolorSphere(c,50*u,50*u,12f*u,pal,u,line,fill,ink);
            txt.setColor(ink);txt.setTextSize(9.5f*u);c.drawText(mc,50*u,53.5f*u,txt);

        } else if("CAGE".equals(engine)){
            // hexagon with three spokes to a central atom
            JozveStampArt.paintWatercolorShape(c,poly(50*u,50*u,31*u,6,-30),new RectF(19*u,19*u,81*u,81*u),pal,true,u,line,fill,ink);
            // The spokes meet the hexagon at its top vertex and its two lower side vertices, about
            // (23u,65u) and (77u,65u).
            JozveStampArt.drawTubularBond(c,50*u,19*u,50*u,50*u,1,u,line,ink);JozveStampArt.drawTubularBond(c,23*u,65*u,50*u,50*u,1,u,line,ink);
            JozveStampArt.drawTubularBond(c,77*u,65*u,50*u,50*u,1,u,line,ink);
            JozveStampArt.drawWatercolorSphere(c,50*u,50*u,6.2f*u,JozveStampArt.PAL_AMBER,u,line,fill,ink);

        } else if(engine.startsWith("SPIRO:")||engine.startsWith("BICYC:")){
            boolean sp=engine.startsWith("SPIRO:");
            // Both hexagons have radius 18u at x=32u and x=68u with start angle 0, so they share
            // the vertex at x=50u where the spiro sphere goes.
            if(sp){float r=18*u;int s=6;
                JozveStampArt.paintWatercolorShape(c,poly(32*u,50*u,r,s,0),new RectF(14*u,32*u,50*u,68*u),pal,false,u,line,fill,ink);
                JozveStampArt.paintWatercolorShape(c,poly(68*u,50*u,r,s,0),new RectF(50*u,32*u,86*u,68*u),JozveStampArt.PAL_AMBER,false,u,line,fill,ink);
                JozveStampArt.drawWatercolorSphere(c,50*u,50*u,5.2f*u,JozveStampArt.PAL_TERRA,u,line,fill,ink);
            } else {
                // hexagon with an arched bridge over the top
                JozveStampArt.paintWatercolorShape(c,poly(50*u,53*u,28*u,6,-30),new RectF(22*u,25*u,78*u,81*u),pal,true,u,line,fill,ink);
                // The stroke is only ever raised to at least 2.2u, never lowered, and the change
                // stays on the shared paint.
                line.setColor(ink);line.setStrokeWidth(Math.max(line.getStrokeWidth(),2.2f*u));
                // The quad curve's midpoint is 0.25·39 + 0.5·10 + 0.25·39 = 24.5, so the sphere at
                // y=24u sits on the top of the arch.
                Path bridge=new Path();bridge.moveTo(26*u,39*u);bridge.quadTo(50*u,10*u,74*u,39*u);
                c.drawPath(bridge,line);JozveStampArt.drawWatercolorSphere(c,50*u,24*u,5.5f*u,JozveStampArt.PAL_AMBER,u,line,fill,ink);
            }

        } else if(!engine.startsWith("POLY:")){
            // any other engine: linear triatomic with a label badge
            String lab=engine.startsWith("LINEAR:")?engine.substring(7):a.label;
            JozveStampArt.drawTubularBond(c,22*u,50*u,78*u,50*u,2,u,line,ink);
            JozveStampArt.drawWatercolorSphere(c,22*u,50*u,11*u,JozveStampArt.PAL_TERRA,u,line,fill,ink);JozveStampArt.drawWatercolorSphere(c,78*u,50*u,11*u,JozveStampArt.PAL_TERRA,u,line,fill,ink);
            JozveStampArt.drawWatercolorSphere(c,50*u,50*u,14*u,pal,u,line,fill,ink);
            // This badge sits at y=82u; a spec that also has a b: field gets a second badge at
            // y=88u.
            JozveStampArt.drawMiniBadge(c,50*u,82*u,lab,pal,u,line,fill,txt);

        } else {
            // The text after "POLY:" is the repeat unit shown inside the box.
            String pol=engine.substring(5);
            // Stub bonds leave the box on both sides to show the chain continuing.
            JozveStampArt.drawTubularBond(c,8*u,50*u,26*u,50*u,1,u,line,ink);
            JozveStampArt.drawTubularBond(c,74*u,50*u,92*u,50*u,1,u,line,ink);
            Path rr=new Path();rr.addRoundRect(new RectF(26*u,33*u,74*u,67*u),7*u,7*u,Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c,rr,new RectF(26*u,33*u,74*u,67*u),pal,true,u,line,fill,ink);
            line.setColor(ink);line.setStrokeWidth(Math.max(line.getStrokeWidth(),2f*u));
            // Each bracket is three lines: top serif, upright and bottom serif, drawn at least 2u
            // wide.
            c.drawLine(23*u,24*u,16*u,24*u,line);c.drawLine(16*u,24*u,16*u,76*u,line);c.drawLine(16*u,76*u,23*u,76*u,line);
            c.drawLine(77*u,24*u,84*u,24*u,line);c.drawLine(84*u,24*u,84*u,76*u,line);c.drawLine(84*u,76*u,77*u,76*u,line);
            // Names longer than seven characters get smaller text so they fit the 48u-wide box.
            txt.setColor(ink);txt.setTextSize((pol.length()>7?8.2f:10f)*u);c.drawText(pol,50*u,53.5f*u,txt);
            // The repeat count "n" sits at the lower right of the closing bracket.
            txt.setColor(JozveStampArt.PAL_TERRA[3]);txt.setTextSize(10.5f*u);c.drawText("n",90*u,78*u,txt);
        }
        // The badge from the b: field is drawn after every layout, so it lies on top of the
        // molecule.
        if(!badge.isEmpty())JozveStampArt.drawMiniBadge(c,50*u,88*u,badge,pal,u,line,fill,txt);
        return true;
    }
    /**
     * Expects spec "Z;name;shells", for example "8;O;2,6", and returns false without drawing when
     * fewer than three fields exist. For n=2 shells, delta is (40-16)s/1 = 24s, so the rings sit
     * at radii 16s and 40s; with 7 shells, delta is 4s.
     */
    private static boolean drawBohr(Canvas c, ASpec t, int[] pal, float s,
                                    Paint line, Paint fill, Paint ink, int green) {
        String[] p = t.spec.split(";");
        if (p.length < 3) return false;
        String z = p[0];
        String name = p[1];
        String[] shells = p[2].split(",");
        // Only the first seven shell entries are drawn, and any extra entries are ignored.
        int n = Math.min(7, shells.length);
        float r0 = 16f * s;
        float r1 = 40f * s;
        // The n<=1 guard avoids dividing by zero, and a lone shell is then drawn at a fixed radius
        // of 30s.
        float delta = n <= 1 ? 0f : (r1 - r0) / (n - 1);
        for (int i = 0; i < n; i++) {
            float r = n == 1 ? 30f * s : r0 + i * delta;
            // The outermost drawn ring is styled as the valence shell, with palette color pal[3],
            // a heavier stroke and terra-colored electrons.
            boolean valence = i == n - 1;
            line.setColor(valence ? pal[3] : 0x66162642);
            line.setStrokeWidth(valence ? Math.max(1.2f * s, line.getStrokeWidth() * 0.9f)
                    : Math.max(0.75f * s, 0.85f * s));
            c.drawCircle(50f * s, 50f * s, r, line);
            // The count is clamped to 0..32, so a negative or fallback value draws no dots.
            int electrons = Math.min(32, Math.max(0, pi(shells[i], 0)));
            // At most 16 electrons are drawn per shell.
            int visualDots = Math.min(electrons, 16);
            // Dots shrink as shells are added: with n=2 the radius is (3.9-0.48)s = 3.42s, while
            // with n=7 it is 2.22s, which the floor raises to 2.3s.
            float dotRadius = Math.max(2.3f * s, (3.9f - n * 0.24f) * s);
            int[] shellPal = valence ? JozveStampArt.PAL_TERRA : JozveStampArt.PAL_TEAL;
            for (int e = 0; e < visualDots; e++) {
                // Electrons start at the top (-π/2) and are spaced evenly around the ring, and
                // each shell index adds 0.38 rad so dots on neighboring rings are staggered.
                double angle = -Math.PI / 2 + e * (Math.PI * 2 / Math.max(1, visualDots)) + i * 0.38;
                float ex = 50f * s + r * (float) Math.cos(angle);
                float ey = 50f * s + r * (float) Math.sin(angle);
                JozveStampArt.drawWatercolorSphere(c, ex, ey, dotRadius, shellPal, s, line, fill, green);
            }
        }
        // The nucleus radius of 11.5s stays inside the smallest ring of 16s, so it never touches
        // the shell lines.
        JozveStampArt.drawWatercolorSphere(c, 50f * s, 50f * s, 11.5f * s, pal, s, line, fill, green);
        ink.setColor(green);
        ink.setTextSize(9f * s);
        c.drawText(name, 50f * s, 53.2f * s, ink);
        // The atomic number is shown as a badge in the upper-left corner.
        JozveStampArt.drawMiniBadge(c, 19f * s, 15f * s, "Z=" + z, pal, s, line, fill, ink);
        return true;
    }
    /**
     * Spec is "FN;a;b;label", where a and b default to 1 when absent and the label defaults to
     * empty. Polar names are traced as parametric loops, PHASE_ names as fixed phase portraits,
     * POISSON/BINOM/HIST as seven bars and HYST as a closed loop. Every other name is plotted from
     * evalCurve. Always returns true.
     */
    private static boolean drawCurve(Canvas c, ASpec t, int[] pal, float s,
                                     Paint line, Paint fill, Paint ink, int green) {
        String[] p = t.spec.split(";");
        String fn = p[0];
        float a = p.length > 1 ? pf(p[1], 1f) : 1f;
        float b = p.length > 2 ? pf(p[2], 1f) : 1f;
        String label = p.length > 3 ? p[3] : "";
        // Any name starting with ROSE or SPIRAL counts as polar, but the loop matches only exact
        // names, so unmatched polar names, BUTTERFLY among them, fall through to the last formula.
        boolean polar = fn.startsWith("ROSE") || fn.startsWith("SPIRAL")
                || fn.equals("CARDIOID") || fn.equals("LIMACON")
                || fn.equals("LEMNI") || fn.equals("ASTROID")
                || fn.equals("LISSAJOUS") || fn.equals("BUTTERFLY");
        // The periodic flag changes the chart plate and, for sampled plots, removes the gradient
        // fill and the peak marker.
        boolean periodic = fn.equals("SIN") || fn.equals("COS") || fn.equals("TAN")
                || fn.equals("SINH") || fn.equals("TANH") || fn.equals("CUBIC")
                || fn.equals("RECIP") || fn.equals("SINC") || fn.equals("AM_MOD")
                || fn.equals("FM_MOD") || fn.equals("DAMPED") || fn.equals("BEATS")
                || fn.equals("HYST") || fn.startsWith("PHASE_");
        if (!polar) JozveStampArt.drawChartPlate(c, periodic, s, line, fill, green);
        Path path = new Path();
        Path fillPath = new Path();
        if (polar) {
            // Spirals run three full turns, and every other polar curve runs one.
            double maxTheta = Math.PI * 2;
            if (fn.startsWith("SPIRAL")) maxTheta = Math.PI * 6;
            float cx = 50f * s;
            float cy = 50f * s;
            float scale = 34f * s;
            // The inclusive bound gives 121 points, so the last point lands exactly on maxTheta.
            int steps = 120;
            for (int step = 0; step <= steps; step++) {
                double theta = maxTheta * step / steps;
                double radius;
                double x;
                double y;
                if (fn.equals("ROSE")) {
                    // The radius cos(aθ) can go negative, which plots the point on the opposite
                    // side; with a=3 this draws three petals.
                    radius = Math.cos(a * theta);
                    x = radius * Math.cos(theta);
                    y = radius * Math.sin(theta);
                } else if (fn.equals("SPIRAL_LOG")) {
                    // Chosen so the spiral ends near unit size: at θ=6π the radius is 0.04·e^3.20
                    // ≈ 0.98, which is about 33s on the canvas.
                    radius = 0.04 * Math.exp(0.17 * theta);
                    x = radius * Math.cos(theta);
                    y = radius * Math.sin(theta);
                } else if (fn.equals("SPIRAL_ARCH")) {
                    // The Archimedean radius grows linearly from 0 to exactly 1 at θ=6π.
                    radius = theta / (6.0 * Math.PI);
                    x = radius * Math.cos(theta);
                    y = radius * Math.sin(theta);
                } else if (fn.equals("CARDIOID")) {
                    radius = 0.55 * (1 + Math.cos(theta));
                    // The cardioid reaches x=1.1 at θ=0, and shifting it by -0.25 pulls that point
                    // to 0.85 so the shape sits nearer the center.
                    x = radius * Math.cos(theta) - 0.25;
                    y = radius * Math.sin(theta);
                } else if (fn.equals("LIMACON")) {
                    radius = 0.35 + 0.6 * Math.cos(theta);
                    x = radius * Math.cos(theta) - 0.15;
                    y = radius * Math.sin(theta);
                } else if (fn.equals("LEMNI")) {
                    // The shared denominator keeps both lobes of the figure-eight within x in [-1,
                    // 1].
                    double denominator = 1 + Math.sin(theta) * Math.sin(theta);
                    x = Math.cos(theta) / denominator;
                    y = Math.sin(theta) * Math.cos(theta) / denominator;
                } else if (fn.equals("ASTROID")) {
                    x = Math.pow(Math.cos(theta), 3);
                    y = Math.pow(Math.sin(theta), 3);
                } else if (fn.equals("LISSAJOUS")) {
                    x = Math.sin(a * theta + 0.6);
                    y = Math.sin(b * theta);
                } else {
                    // This is the fallback formula, with sine and cosine swapped so the curve is
                    // rotated; at θ=0, radial is (e-2)·0.24 ≈ 0.17, so the trace starts directly
                    // above the center.
                    double radial = Math.exp(Math.cos(theta)) - 2 * Math.cos(4 * theta);
                    radial *= 0.24;
                    x = radial * Math.sin(theta);
                    y = radial * Math.cos(theta);
                }
                float px = cx + scale * (float) x;
                // The y value is subtracted because canvas y grows downward, so positive math y
                // plots upward.
                float py = cy - scale * (float) y;
                if (step == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            // Looping curves are painted as watercolor shapes within the 16..84 box, while spirals
            // are open and are only stroked.
            if (!fn.startsWith("SPIRAL")) {
                JozveStampArt.paintWatercolorShape(c, path,
                        new RectF(16f * s, 16f * s, 84f * s, 84f * s),
                        pal, false, s, line, fill, pal[3]);
            } else {
                line.setColor(pal[3]);
                line.setStrokeWidth(Math.max(line.getStrokeWidth(), 2.1f * s));
                c.drawPath(path, line);
            }
            JozveStampArt.drawSparkNode(c, 50f * s, 50f * s, 3.2f * s, s, line, fill);
        } else if (fn.startsWith("PHASE_")) {
            line.setColor(pal[3]);
            line.setStrokeWidth(Math.max(1.4f * s, line.getStrokeWidth()));
            if ("PHASE_CENTER".equals(fn)) {
                // The three concentric ellipses have vertical radii at 0.72 of their horizontal
                // radii, so 11 becomes 7.92.
                int[] ellipse = {11, 20, 29};
                for (int radius : ellipse) {
                    c.drawOval(new RectF((50 - radius) * s, (50 - radius * 0.72f) * s,
                            (50 + radius) * s, (50 + radius * 0.72f) * s), line);
                }
            } else if ("PHASE_SADDLE".equals(fn)) {
                // For each sign, one vertical and one horizontal quadratic curve run between
                // points 32 units out and bend toward a control point 6 units from the center.
                for (int sign : new int[]{-1, 1}) {
                    path = new Path();
                    path.moveTo((50 + sign * 32) * s, 20f * s);
                    path.quadTo((50 + sign * 6) * s, 50f * s, (50 + sign * 32) * s, 80f * s);
                    c.drawPath(path, line);

                    path = new Path();
                    path.moveTo(20f * s, (50 + sign * 32) * s);
                    path.quadTo(50f * s, (50 + sign * 6) * s, 80f * s, (50 + sign * 32) * s);
                    c.drawPath(path, line);
                }
            } else if ("PHASE_SPIRAL".equals(fn) || "PHASE_LIMIT".equals(fn)) {
                // The limit cycle draws a terra circle of radius 24 first, then restores pal[3] so
                // the spiral is stroked in the palette color.
                if ("PHASE_LIMIT".equals(fn)) {
                    line.setColor(JozveStampArt.PAL_TERRA[2]);
                    c.drawCircle(50f * s, 50f * s, 24f * s, line);
                    line.setColor(pal[3]);
                }
                // Over 52 points the radius shrinks from 31 to 4.48 units while θ reaches 17.85
                // rad, about 2.8 turns; path is still the empty Path created above.
                for (int i = 0; i < 52; i++) {
                    double theta = i * 0.35;
                    float radius = (31f - i * 0.52f) * s;
                    float px = 50f * s + (float) Math.cos(theta) * radius;
                    float py = 50f * s + (float) Math.sin(theta) * radius;
                    if (i == 0) path.moveTo(px, py);
                    else path.lineTo(px, py);
                }
                c.drawPath(path, line);
            } else {
                // Any other PHASE_ name gets eight arrows at 45° steps, each running from radius
                // 32 in to radius 10.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    float sx = 50f * s + 32f * s * (float) Math.cos(angle);
                    float sy = 50f * s + 32f * s * (float) Math.sin(angle);
                    float ex = 50f * s + 10f * s * (float) Math.cos(angle);
                    float ey = 50f * s + 10f * s * (float) Math.sin(angle);
                    JozveStampArt.drawFilledArrow(c, sx, sy, ex, ey, 3.6f * s, line, fill, pal[3]);
                }
            }
            JozveStampArt.drawSparkNode(c, 50f * s, 50f * s, 3.5f * s, s, line, fill);
        } else if (fn.equals("POISSON") || fn.equals("BINOM") || fn.equals("HIST")) {
            for (int i = 0; i < 7; i++) {
                // The bar heights follow a Gaussian centered on bar 2 for POISSON and on bar 3
                // otherwise. For the middle bar, position 0 gives height 54, and bar 0 gets
                // 54·e^-1.87 ≈ 8.3. The bars span x from 20 to 82.4.
                double position = (i - (fn.equals("POISSON") ? 2.0 : 3.0)) / 1.55;
                float height = (float) (54 * Math.exp(-0.5 * position * position));
                float left = (20f + i * 9.2f) * s;
                Path bar = new Path();
                bar.addRoundRect(new RectF(left, (82f - height) * s, left + 7.2f * s, 82f * s),
                        2f * s, 2f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, bar,
                        new RectF(left, (82f - height) * s, left + 7.2f * s, 82f * s),
                        pal, false, s, line, fill, green);
            }
        } else if (fn.equals("HYST")) {
            // Two cubic arcs between (18,72) and (82,28), one bulging each way, close into the
            // hysteresis loop.
            path.moveTo(18f * s, 72f * s);
            path.cubicTo(48f * s, 72f * s, 54f * s, 28f * s, 82f * s, 28f * s);
            path.cubicTo(52f * s, 28f * s, 46f * s, 72f * s, 18f * s, 72f * s);
            path.close();
            JozveStampArt.paintWatercolorShape(c, path,
                    new RectF(18f * s, 28f * s, 82f * s, 72f * s),
                    pal, true, s, line, fill, JozveStampArt.PAL_TERRA[3]);
        } else {
            float peakX = 50f * s;
            // peakY starts at 90, below the lowest possible clamped point of 82.32, so the first
            // sample always becomes the initial peak.
            float peakY = 90f * s;
            int steps = 64;
            for (int i = 0; i <= steps; i++) {
                double x = i / (double) steps;
                double normalized = x * 2 - 1;
                double value = evalCurve(fn, x, normalized, a, b);
                // The clamp keeps py within 19.68..82.32, so runaway values such as TAN near its
                // limits stay on the plate.
                value = Math.max(-0.04, Math.min(1.04, value));
                float px = (18f + 66f * (float) x) * s;
                float py = (80f - 58f * (float) value) * s;
                // The strict comparison keeps the leftmost of several equal highest points.
                if (py < peakY) {
                    peakX = px;
                    peakY = py;
                }
                if (i == 0) {
                    path.moveTo(px, py);
                    // The fill outline starts on the baseline at y=82 and rises to the first curve
                    // point, so the region under the curve can be closed later.
                    fillPath.moveTo(px, 82f * s);
                    fillPath.lineTo(px, py);
                } else {
                    path.lineTo(px, py);
                    fillPath.lineTo(px, py);
                }
            }
            if (!periodic) {
                // The closing point x=84 equals the last sample's px (18+66), so the fill drops
                // straight down to the baseline.
                fillPath.lineTo(84f * s, 82f * s);
                fillPath.close();
                // Each palette color keeps its RGB but takes a new alpha, so the fill fades from a
                // mostly opaque pal[1] at the top to a faint pal[0] at the baseline.
                fill.setShader(new LinearGradient(0, 20f * s, 0, 82f * s,
                        (pal[1] & 0x00FFFFFF) | 0x99000000, (pal[0] & 0x00FFFFFF) | 0x18000000,
                        Shader.TileMode.CLAMP));
                c.drawPath(fillPath, fill);
                // The shader is cleared because fill is shared, and any later fill would otherwise
                // paint with this gradient.
                fill.setShader(null);
            }
            line.setColor(pal[3]);
            line.setStrokeWidth(Math.max(line.getStrokeWidth() * 1.15f, 2.2f * s));
            c.drawPath(path, line);
            if (fn.equals("LORENZ") || fn.equals("ROC_CURVE")) {
                line.setColor(0x66162642);
                line.setStrokeWidth(1.1f * s);
                // LORENZ and ROC_CURVE get a diagonal reference line from the lower-left to the
                // upper-right.
                c.drawLine(18f * s, 82f * s, 84f * s, 22f * s, line);
            } else if (!periodic && peakY < 62f * s) {
                JozveStampArt.drawSparkNode(c, peakX, peakY, 3f * s, s, line, fill);
            }
        }
        if (!label.isEmpty()) {
            JozveStampArt.drawMiniBadge(c, 66f * s, 21f * s, label, pal, s, line, fill, ink);
        }
        return true;
    }
    // Value of the named curve at x in [0, 1]; u is x mapped to [-1, 1].
    private static double evalCurve(String fn, double x, double u, float a, float b) {
        switch (fn) {
            case "SIN": return 0.5 + 0.38 * Math.sin(a * Math.PI * u);
            case "COS": return 0.5 + 0.38 * Math.cos(a * Math.PI * u);
            // The argument is capped at ±1.25 rad, where tan is about 3.01, so the result ranges
            // about 0.5±0.66 and the caller's clamp cuts it.
            case "TAN": return 0.5 + 0.22 * Math.tan(Math.max(-1.25, Math.min(1.25, u * 1.28)));
            case "SINH": return 0.5 + 0.35 * Math.sinh(u * 1.4) / Math.sinh(1.4);
            case "COSH":
            // The curve is normalized so u=0 gives 0.15 and u=±1 gives 0.87.
            case "CATENARY": return 0.15 + 0.72 * (Math.cosh(u * 1.6) - 1)
                    / (Math.cosh(1.6) - 1);
            case "TANH": return 0.5 + 0.42 * Math.tanh(u * 2.5);
            case "QUAD": return 0.1 + 0.85 * u * u;
            case "CUBIC": return 0.5 + 0.45 * u * u * u;
            case "QUARTIC": return 0.25 + 0.65 * Math.pow(u, 4) - 0.35 * u * u;
            case "EXP": return Math.exp(3 * (x - 1));
            case "NORMAL": {
                // The parameter a scales the width: with a=1 the standard deviation is 0.16 of the
                // plot width, and x=0.5 returns 1.
                double z = (x - 0.5) / (0.16 * a);
                return Math.exp(-0.5 * z * z);
            }
            // The result is 0 at x=0 and exactly 1 at x=1.
            case "LOG": return Math.log(1 + 18 * x) / Math.log(19);
            case "SQRT": return Math.sqrt(x);
            // The denominator is held at a magnitude of at least 0.16, capping the spikes at
            // 0.5±0.75 before the caller clamps them.
            case "RECIP": return 0.5 + 0.12 / (Math.abs(u) < 0.16 ? (u < 0 ? -0.16 : 0.16) : u);
            case "STEP": return x < 0.5 ? 0.1 : 0.85;
            case "RAMP": return x < 0.35 ? 0.05 : 0.88 * ((x - 0.35) / 0.65);
            case "SQUARE": return Math.sin(2 * a * Math.PI * x) >= 0 ? 0.82 : 0.18;
            // With a cycles across the width, a=3 draws three teeth rising from 0.15 to 0.87.
            case "SAWTOOTH": return 0.15 + 0.72 * ((x * a) % 1);
            case "TRIANGLE": return 0.15 + 0.72 * (1 - Math.abs((x * a * 2) % 2 - 1));
            case "SINC": {
                double arg = 10 * u;
                // Near zero the limit value 1 is used instead of computing 0/0.
                double value = Math.abs(arg) < 0.01 ? 1 : Math.sin(arg) / arg;
                return 0.3 + 0.65 * value;
            }
            case "GELU": return 0.18 + 0.78 * u * 0.5 * (1 + Math.tanh(u * 1.6));
            case "SWISH": return 0.18 + 0.78 * u / (1 + Math.exp(-3 * u));
            case "RELU": return u < 0 ? 0.06 : 0.06 + 0.88 * u;
            case "LEAKY": return 0.22 + (u < 0 ? 0.14 * u : 0.72 * u);
            case "SIGMOID":
            case "CDF":
            // A steepness of 9 makes x=0 give about 0.011 and x=1 give about 0.989.
            case "DOSE_AG": return 1 / (1 + Math.exp(-9 * (x - 0.5)));
            case "FERMI": return 1 / (1 + Math.exp(14 * (x - 0.5)));
            case "EXP_PDF": return Math.exp(-3.5 * x);
            case "AM_MOD": return 0.5 + 0.42 * (0.55 + 0.45 * Math.cos(2 * Math.PI * x))
                    * Math.sin(18 * Math.PI * x);
            case "FM_MOD": return 0.5 + 0.38 * Math.sin(10 * Math.PI * x
                    + 3 * Math.sin(2 * Math.PI * x));
            case "DAMPED": return 0.5 + 0.45 * Math.exp(-3 * x) * Math.sin(4 * a * Math.PI * x);
            case "BEATS": return 0.5 + 0.42 * Math.cos(3 * Math.PI * x)
                    * Math.sin(22 * Math.PI * x);
            case "CHIRP": return 0.5 + 0.38 * Math.sin(24 * Math.PI * x * x);
            case "DECAY":
            case "FORGET": return Math.exp(-3.5 * x);
            case "SKEW_R":
            case "GAMMA":
            case "CHI2":
            case "WEIBULL":
            case "BLACKBODY":
            case "MAXWELL":
            case "PK_ORAL": {
                // The 0.001 floor keeps pow defined at x=0. With a=b=1 the peak falls at x≈0.263,
                // where 4.2x·e^-3.8x ≈ 0.41 and scaling gives ≈ 0.77.
                double value = Math.pow(Math.max(0.001, 4.2 * x), a)
                        * Math.exp(-3.8 * b * x);
                return Math.min(1, 1.9 * value);
            }
            case "SKEW_L": {
                // Mirrors the right-skewed shape by evaluating it at 1-x, using a fixed exponent
                // of 1.6 instead of a and b.
                double shifted = 1 - x;
                double value = Math.pow(Math.max(0.001, 4.2 * shifted), 1.6)
                        * Math.exp(-3.8 * shifted);
                return Math.min(1, 1.9 * value);
            }
            case "BIMODAL": return Math.exp(-Math.pow((x - 0.3) / 0.12, 2))
                    * 0.85 + Math.exp(-Math.pow((x - 0.72) / 0.13, 2)) * 0.92;
            case "BETA": {
                double value = Math.pow(Math.max(0.001, x), a)
                        * Math.pow(Math.max(0.001, 1 - x), b);
                // With a=b=1, x(1-x) peaks at 0.25, so 8·0.25 = 2 is capped to 1 and leaves a flat
                // top.
                return Math.min(1, 8 * value);
            }
            case "CAUCHY":
            case "WITCH": return 1 / (1 + Math.pow((x - 0.5) / 0.14, 2));
            case "PARETO": return Math.pow(1 + 5 * x, -a);
            case "UNIF": return (x > 0.2 && x < 0.8) ? 0.65 : 0.02;
            case "LORENZ": return Math.pow(x, 2.6);
            case "ROC_CURVE": return Math.pow(x, 0.28);
            case "PR_CURVE": return 1 - Math.pow(x, 2.5) * 0.75;
            case "LAFFER":
            case "YERKES": return Math.sin(x * Math.PI) * 0.92;
            case "PHILLIPS": return 0.92 / (1 + 4.5 * x);
            case "BODE_LP": return x < 0.45 ? 0.8 : Math.max(0.06, 0.8 - (x - 0.45) * 1.35);
            case "BODE_HP": return x > 0.55 ? 0.8 : Math.max(0.06, 0.8 - (0.55 - x) * 1.35);
            case "BODE_BP": return Math.exp(-Math.pow((x - 0.5) / 0.22, 2)) * 0.85;
            case "BODE_NOTCH": return 0.82 - Math.exp(-Math.pow((x - 0.5) / 0.11, 2)) * 0.72;
            case "STEP_UNDER": return 0.68 * (1 - Math.exp(-4.5 * x) * Math.cos(14 * x));
            case "STEP_OVER": return 0.78 * (1 - Math.exp(-3.2 * x));
            case "OPT_CALL": return x < 0.48 ? 0.18 : 0.18 + 1.5 * (x - 0.48);
            case "OPT_PUT": return x > 0.52 ? 0.18 : 0.18 + 1.5 * (0.52 - x);
            case "OPT_STRADDLE": return 0.15 + 1.55 * Math.abs(x - 0.5);
            case "OPT_BUTTERFLY": return Math.max(0.15, 0.85 - Math.abs(x - 0.5) * 2.4);
            case "TITR_SA": return 0.12 + 0.78 / (1 + Math.exp(-26 * (x - 0.52)));
            case "TITR_DIPROT": return 0.08 + 0.38 / (1 + Math.exp(-24 * (x - 0.34)))
                    + 0.42 / (1 + Math.exp(-24 * (x - 0.7)));
            // The term x*4 % 1 restarts four times, so each restart adds a jump of up to 0.25 on
            // top of the rising trend.
            case "PK_MULTI": return 0.25 + 0.35 * x + 0.25 * Math.exp(-4 * (x * 4 % 1));
            case "STRESS_DUCT": return x < 0.22 ? 3.4 * x : x < 0.72
                    ? 0.74 + 0.18 * Math.sin((x - 0.22) * 3.1) : 0.92 - 0.75 * (x - 0.72);
            case "STRESS_BRIT": return x < 0.55 ? 1.65 * x : 0;
            case "HYPE_CYCLE": return 0.12 + 0.82 * Math.exp(-Math.pow((x - 0.24) / 0.11, 2))
                    - 0.25 * Math.exp(-Math.pow((x - 0.52) / 0.13, 2)) + 0.46 * x;
            case "KUBLER": return 0.72 - 0.52 * Math.exp(-Math.pow((x - 0.48) / 0.2, 2)) + 0.22 * x;
            // Any unlisted name, including COSH-like variants not named above, draws one full sine
            // period around 0.5.
            default: return 0.5 + 0.35 * Math.sin(2 * Math.PI * x);
        }
    }
    /**
     * Draws a three-dimensional geometry motif chosen by its "KIND:variant" spec.
     * Always returns true.
     */
    private static boolean drawPoly3D(Canvas cv, ASpec a, int[] p, float u, Paint paint,
            Paint wm, Paint lab, int tint) {
        // Without a colon the array has one element and v becomes empty. With extra colons, as in
        // "A:B:C", only "B" is used as the variant.
        String[] t = a.spec.split(":");
        String kind = t[0];
        String v = t.length > 1 ? t[1] : "";
        if ("NGON".equals(kind)) {
            // Whatever pi returns for v, the clamp keeps n within 3..20. For example, 40 becomes
            // 20.
            int n = Math.max(3, Math.min(20, pi(v, 12)));
            float cx = 50f * u, cy = cx;
            Path pg = poly(cx, cy, 36f * u, n, -90f);
            // The bounds 14..86 enclose the radius-36 shape centred at (50,50).
            RectF b = new RectF(14f * u, 14f * u, 86f * u, 86f * u);
            JozveStampArt.paintWatercolorShape(cv, pg, b, p, true, u, paint, wm, tint);
            JozveStampArt.drawMiniBadge(cv, cx, cy, "n=" + n, p, u, paint, wm, lab);
        } else if ("STAR".equals(kind)) {
            // A variant such as "7/3" gives n 7 and s 3. n is clamped to 5..16, and s is at least
            // 2.
            String[] pq = v.split("/");
            int n = Math.max(5, Math.min(16, pi(pq[0], 5)));
            int s = pq.length > 1 ? Math.max(2, pi(pq[1], 2)) : 2;
            Path st = new Path();
            // step walks the vertices s at a time, modulo n. For 5/2 the visit order is 0, 2, 4,
            // 1, 3, and then step wraps to 0 at i 4, which closes the contour.
            for (int i = 0, step = 0, start = 0; i < n; i++) {
                // The -90 degree offset puts the first vertex at the top, because Canvas y grows
                // downward.
                double ang = Math.toRadians(step * (360d / n) + -90d);
                float x = ((float) Math.cos(ang) * 35f + 50f) * u;
                float y = ((float) Math.sin(ang) * 35f + 50f) * u;
                if (step == start) st.moveTo(x, y); else st.lineTo(x, y);
                step = (step + s) % n;
                if (step == start) { st.close(); step = ++start; }
            }
            RectF b = new RectF(15f * u, 15f * u, 85f * u, 85f * u);
            JozveStampArt.paintWatercolorShape(cv, st, b, p, false, u, paint, wm, tint);
            JozveStampArt.drawSparkNode(cv, 50f * u, 50f * u, 3.5f * u, u, paint, wm);
        } else if ("PRISM".equals(kind) || "PYRAMID".equals(kind) || "FRUSTUM".equals(kind)) {
            // The side count is clamped to 3..10, and 6 is passed to pi as its second argument.
            int sides = Math.max(3, Math.min(10, pi(v, 6)));
            // Despite its name, topRy is the y (72) of the lower base ellipse, which has radii 30
            // by 11.
            float cx = 50f * u, topRy = 72f * u, baseRx = 30f * u, baseRy = 11f * u;
            /* the base face, receding behind the rim */
            Path baseFace = polySquash(cx, topRy, baseRx, baseRy, sides);
            // The base is painted first so that the lateral faces drawn next cover its upper part.
            JozveStampArt.paintWatercolorShape(cv, baseFace, new RectF(20f * u, 60f * u,
                    80f * u, 84f * u), p, true, u, paint, wm, tint);
            if ("PYRAMID".equals(kind)) {
                float apex = 16f * u;
                Path lat = new Path();
                lat.moveTo(cx, apex);
                lat.lineTo(80f * u, topRy);
                lat.lineTo(20f * u, topRy);
                lat.close();
                JozveStampArt.paintWatercolorShape(cv, lat, new RectF(20f * u, apex, 80f * u, topRy),
                        p, true, u, paint, wm, tint);
                // Each edge runs from the apex at y 16 to a point on the 30-by-11 ellipse about
                // (50,72), which matches baseRx and baseRy.
                for (int i = 0; i < sides; i++) { /* apex line */
                    double g = i * (2d * Math.PI / sides);
                    cv.drawLine(cx, apex, ((float) Math.cos(g) * 30f + 50f) * u,
                            ((float) Math.sin(g) * 11f + 72f) * u, paint);
                }
            } else { /* prism or frustum: side wall, then its top face */
                // topFace is already scaled by u. A prism uses the base radius 30, giving vertical
                // walls, while a frustum narrows to 18.
                float topFace = "FRUSTUM".equals(kind) ? 18f * u : baseRx;
                // baseY (28) is the y of the upper face, not the base.
                float baseY = 28f * u;
                Path side = new Path();
                side.moveTo(cx - topFace, baseY);
                side.lineTo(cx + topFace, baseY);
                side.lineTo(80f * u, topRy);
                side.lineTo(20f * u, topRy);
                side.close();
                JozveStampArt.paintWatercolorShape(cv, side, new RectF(20f * u, baseY, 80f * u, topRy),
                        p, true, u, paint, wm, tint);
                // The 0.36 squash gives a prism top about 30×0.36 = 10.8 tall, close to the base's
                // 11. A frustum top comes out at 6.48.
                Path tf = polySquash(cx, baseY, topFace, 0.36f * topFace, sides);
                JozveStampArt.paintWatercolorShape(cv, tf, new RectF(cx - topFace, 18f * u,
                        cx + topFace, 38f * u), JozveStampArt.PAL_SLATE, false, u, paint, wm, tint);
                for (int i = 0; i < sides; i++) { /* side edges */
                    double g = i * (2d * Math.PI / sides);
                    // The top ends use topFace, which is already in pixels. The bottom ends are
                    // grid units multiplied by u.
                    cv.drawLine(cx + (float) Math.cos(g) * topFace, baseY + (float) Math.sin(g) * topFace * 0.36f,
                            ((float) Math.cos(g) * 30f + 50f) * u, ((float) Math.sin(g) * 11f + 72f) * u, paint);
                }
            }
        } else if ("BRAVAIS".equals(kind) || "CRYSTAL".equals(kind)) {
            /* the lattice cell: receding back edges, atoms inside at 3D shade */
            float skew = v.equals("MONO") || v.equals("BMONO") || v.equals("TRIC")
                    || v.equals("RHOMB") ? 10f : 0f;
            // Most cells use height 38. With TET or BTET the cell is 46 tall.
            float h = v.equals("TET") || v.equals("BTET") ? 46f : 38f; // c != a on tetragonal cells
            /* corners: front face at y 34..34+h; the back face is that face
               sheared by 'skew' and stepped back in depth to y 18..18+h */
            float[][] f = { {20f, 34f}, {60f, 34f}, {60f - .4f * skew, 34f + h},
                    {20f - .4f * skew, 34f + h} };
            // The back face shifts right by skew at its top and by 0.6×skew at its bottom. With
            // skew 10, its top-left corner sits at x 46.
            float[][] bk = { {36f + skew, 18f}, {76f + skew, 18f},
                    {76f + .6f * skew, 18f + h}, {36f + .6f * skew, 18f + h} };
            Path cell = new Path();
            cell.moveTo(f[0][0] * u, f[0][1] * u);
            for (int i = 1; i < 4; i++) cell.lineTo(f[i][0] * u, f[i][1] * u);
            cell.close();
            JozveStampArt.paintWatercolorShape(cv, cell, new RectF(18f * u, 34f * u, 62f * u, (34f + h) * u),
                    p, true, u, paint, wm, tint);
            /* the four back edges receding, then the front-to-back bridges */
            for (int i = 0; i < 4; i++) {
                // j wraps, so corner 3 links back to corner 0 and closes the back rectangle.
                int j = (i + 1) % 4;
                JozveStampArt.drawTubularBond(cv, bk[i][0] * u, bk[i][1] * u, bk[j][0] * u, bk[j][1] * u, 1, u, paint, tint);
                JozveStampArt.drawTubularBond(cv, f[i][0] * u, f[i][1] * u, bk[i][0] * u, bk[i][1] * u, 1, u, paint, tint);
            }
            // The back atoms are drawn before the front ones and smaller (4.4 against 5.2), so the
            // front atoms overlap them.
            for (float[] c : bk) JozveStampArt.drawWatercolorSphere(cv, c[0] * u, c[1] * u, 4.4f * u, JozveStampArt.PAL_TEAL, u, paint, wm, tint); // receding
            for (float[] c : f) JozveStampArt.drawWatercolorSphere(cv, c[0] * u, c[1] * u, 5.2f * u, p, u, paint, wm, tint);
            /* the centring motif named after its lane */
            if (v.contains("BCC") || v.contains("BTET") || v.contains("BORTH") || v.equals("CSCL"))
                JozveStampArt.drawWatercolorSphere(cv, 48f * u, (h * .5f + 26f) * u, 7.2f * u, JozveStampArt.PAL_TERRA, u, paint, wm, tint);
            else if (v.contains("FCC") || v.contains("FORTH") || v.equals("NACL") || v.equals("DIAM")) {
                // These six face atoms use fixed coordinates and do not follow h or skew.
                float[][] fc = { {40f, 53f}, {56f, 37f}, {48f, 26f},
                        {48f, 64f}, {28f, 45f}, {68f, 45f} };
                for (float[] c : fc) JozveStampArt.drawWatercolorSphere(cv, c[0] * u, c[1] * u, 4.6f * u, JozveStampArt.PAL_TERRA, u, paint, wm, tint);
            } else if (v.contains("CORTH") || v.contains("BMONO"))
                for (float s = 0; s <= 1.001f; s += 1f) JozveStampArt.drawWatercolorSphere(cv, 48f * u, (h * s + 26f) * u,
                        5.2f * u, JozveStampArt.PAL_AMBER, u, paint, wm, tint); // the one-axis deck
        } else if ("KNOT".equals(kind) || "TORUS".equals(kind) || "SURFACE".equals(kind)) {
            if ("KNOT".equals(kind)) {
                /* a sampled closed curve in projected calculus parameterisation */
                Path kn = new Path();
                // Because i runs through seg inclusive, the last sample equals the first and the
                // curve meets itself without close().
                int seg = 100;
                for (int i = 0; i <= seg; i++) {
                    double ang = i * (Math.PI * 2d / seg), x, y;
                    // FIG8 reaches a radius of up to 3×10 = 30. The other curve's terms add to at
                    // most 3×11 = 33, so both stay within 50±33.
                    if ("FIG8".equals(v)) { x = (2.0 + Math.cos(2 * ang)) * Math.cos(3 * ang);
                        y = (2.0 + Math.cos(2 * ang)) * Math.sin(3 * ang); x *= 10; y *= 10; }
                    else { x = Math.sin(ang) + 2 * Math.sin(2 * ang); y = Math.cos(ang) - 2 * Math.cos(2 * ang); x *= 11; y *= 11; }
                    float sx = ((float) x + 50f) * u, sy = ((float) y + 50f) * u;
                    if (i == 0) kn.moveTo(sx, sy); else kn.lineTo(sx, sy);
                }
                /* a wide band in the tint, then the palette strand over it */
                paint.setColor(tint); paint.setStrokeWidth(4.8f * u); cv.drawPath(kn, paint);
                // p must hold at least two colours, and the thinner stroke sits centred on the
                // wider tint band.
                paint.setColor(p[1]); paint.setStrokeWidth(2.4f * u); cv.drawPath(kn, paint);
            } else if ("TORUS".equals(kind)) {
                Path to = new Path();
                to.addOval(new RectF(10f * u, 24f * u, 90f * u, 76f * u), Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(cv, to, new RectF(10f * u, 24f * u, 90f * u, 76f * u), p, true, u, paint, wm, tint);
                // Clearing the shader makes the hole a flat fill over the watercolour body. It is
                // then outlined with paint.
                wm.setShader(null); wm.setColor(0xFFFFFDF7); /* the through-hole: warm paper */
                cv.drawOval(new RectF(34f * u, 40f * u, 66f * u, 60f * u), wm);
                cv.drawOval(new RectF(34f * u, 40f * u, 66f * u, 60f * u), paint);
                // The 0x55 alpha keeps the middle ring faint over the fill.
                paint.setColor(0x55162642); /* the tube's middle ring */
                cv.drawOval(new RectF(22f * u, 32f * u, 78f * u, 68f * u), paint);
            } else { /* SURFACE: a 3D-shaded globe with its grid */
                JozveStampArt.drawWatercolorSphere(cv, 50f * u, 50f * u, 34f * u, p, u, paint, wm, tint);
                paint.setColor(0x66162642);
                // Three ellipses, each 64 wide and 14 tall, are centred on rows 36, 50 and 64.
                for (int row : new int[] { 36, 50, 64 })
                    cv.drawOval(new RectF(18f * u, (row - 7) * u, 82f * u, (row + 7) * u), paint);
            }
        } else { /* other kinds: a polyhedron outline whose side count follows the
             variant (DODECA, ICOSA, OCTA, else eight), with an inner face bonded to its rim */
            int n = "DODECA".equals(v) ? 10 : ("ICOSA".equals(v) ? 6 : ("OCTA".equals(v) ? 4 : 8));
            float cx = 50f * u, cy = 50f * u, rr = 35f * u;
            Path pg = poly(cx, cy, rr, n, -90f);
            RectF b = new RectF(15f * u, 15f * u, 85f * u, 85f * u);
            JozveStampArt.paintWatercolorShape(cv, pg, b, p, true, u, paint, wm, tint);
            // rin is in grid units and is multiplied by u wherever it is used, unlike rr.
            float rin = 17f;
            // The inner count is half the outer, but at least 3. DODECA gives 5, ICOSA and OCTA
            // give 3, and the default gives 4.
            int ni = Math.max(3, n / 2);
            JozveStampArt.paintWatercolorShape(cv, poly(cx, cy, rin * u, ni, -90f),
                    new RectF(33f * u, 33f * u, 67f * u, 67f * u), JozveStampArt.PAL_AMBER, false, u, paint, wm, tint);
            for (int i = 0; i < ni; i++) {
                double ang0 = Math.toRadians(i * (360d / ni) + -90d);
                // ang1 advances two outer vertices per inner one, so inner vertex i bonds to outer
                // vertex 2i. With n 10, that means outer vertices 0, 2, 4, 6 and 8.
                double ang1 = Math.toRadians(i * 2 * (360d / n) + -90d);
                JozveStampArt.drawTubularBond(cv, ((float) Math.cos(ang0) * rin + 50f) * u, ((float) Math.sin(ang0) * rin + 50f) * u,
                        ((float) Math.cos(ang1) * 35f + 50f) * u, ((float) Math.sin(ang1) * 35f + 50f) * u, 1, u, paint, tint);
            }
        }
        // Every kind, including unknown ones handled by the default branch, returns true.
        return true;
    }
    /**
     * Draws a graph-theory sketch described by a "FAMILY:ARG" spec
     * (COMPLETE / CYCLE / WHEEL / STAR / NN / QCIRC / FRAC / TREE / VENN / NET; any other
     * family draws four boxes joined by arrows). Always returns true.
     */
    private static boolean drawGraph(Canvas cv, ASpec a, int[] P, float S,
                              Paint st, Paint fl, Paint tp, int ink) {
        // Only the first two colon-separated parts are used; with no colon the argument becomes
        // the empty string.
        String[] p = a.spec.split(":");
        String fam = p[0];
        String arg = p.length > 1 ? p[1] : "";
        if ("COMPLETE".equals(fam) || "CYCLE".equals(fam) || "WHEEL".equals(fam)
                || "STAR".equals(fam)) {
            // The vertex count is clamped to 3..9, so an argument of 1 gives 3 and 20 gives 9.
            int n = Math.max(3, Math.min(9, pi(arg, 5)));
            float cx = 50f * S, cy = 50f * S;
            float[] x = new float[n], y = new float[n];
            for (int i = 0; i < n; i++) {
                // Starting at -90 degrees puts vertex 0 at the top; for n=4 the vertices land at
                // (50,16), (84,50), (50,84) and (16,50) before scaling.
                double ang = Math.toRadians(i * (360.0 / n) + -90.0);
                x[i] = ((float) Math.cos(ang) * 34f + 50f) * S;
                y[i] = ((float) Math.sin(ang) * 34f + 50f) * S;
            }
            st.setColor(P[3]);
            // Thins the caller's stroke to 90% but not below 1.1*S; the new width stays on st
            // after return.
            st.setStrokeWidth(Math.max(1.1f * S, st.getStrokeWidth() * 0.9f));
            if ("COMPLETE".equals(fam)) {
                for (int i = 0; i < n; i++)
                    for (int j = i + 1; j < n; j++)
                        cv.drawLine(x[i], y[i], x[j], y[j], st);
            } else if ("CYCLE".equals(fam) || "WHEEL".equals(fam)) {
                for (int i = 0; i < n; i++)
                    cv.drawLine(x[i], y[i], x[(i + 1) % n], y[(i + 1) % n], st);
            }
            if ("WHEEL".equals(fam) || "STAR".equals(fam)) {
                for (int i = 0; i < n; i++) {
                    cv.drawLine(cx, cy, x[i], y[i], st);
                }
                // The hub sphere is drawn after the spokes so it covers their inner ends.
                JozveStampArt.drawWatercolorSphere(cv, cx, cy, 6.2f * S, JozveStampArt.PAL_TERRA,
                        S, st, fl, ink);
            }
            // Vertices are painted last so each sphere hides the line ends meeting it.
            for (int i = 0; i < n; i++)
                JozveStampArt.drawWatercolorSphere(cv, x[i], y[i], 5.6f * S, P,
                        S, st, fl, ink);
            return true;
        }
        if ("QCIRC".equals(fam)) {
            String[] gates = arg.isEmpty() ? "H,X,M".split(",") : arg.split(",");
            // Three or more gates give three wires, fewer give two; the wires sit at y 26, 50 and
            // 74.
            int wires = Math.min(3, Math.max(2, gates.length >= 3 ? 3 : 2));
            for (int w = 0; w < wires; w++) {
                float y = (26 + w * 24) * S;
                JozveStampArt.drawTubularBond(cv, 8f * S, y, 92f * S, y, 1, S, st, ink);
            }
            // Only the first three gates are drawn, at x 24, 50 and 76, and gate i sits on wire i
            // % wires.
            for (int i = 0; i < Math.min(3, gates.length); i++) {
                float x = (24 + i * 26) * S, y = (26 + (i % wires) * 24) * S;
                // A CNOT draws a control dot on wire 0 at y 26, a vertical line down to 58, and a
                // target sphere with a crossbar on wire 1 at y 50.
                if ("CNOT".equals(gates[i])) {
                    JozveStampArt.drawSparkNode(cv, x, 26f * S, 4f * S, S, st, fl);
                    cv.drawLine(x, 26f * S, x, 58f * S, st);
                    JozveStampArt.drawWatercolorSphere(cv, x, 50f * S, 8.5f * S, JozveStampArt.PAL_COBALT,
                            S, st, fl, ink);
                    float r = 6f * S;
                    cv.drawLine(x - r, 50f * S, x + r, 50f * S, st);
                } else {
                    Path b = new Path();
                    b.addRoundRect(new RectF(x - 10f * S, y - 10f * S,
                            x + 10f * S, y + 10f * S), 4f * S, 4f * S, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(cv, b, new RectF(x - 10f * S, y - 10f * S,
                            x + 10f * S, y + 10f * S), i % 2 == 0 ? P : JozveStampArt.PAL_AMBER, true, S, st, fl,
                            ink);
                    tp.setColor(ink);
                    tp.setTextSize(9.5f * S);
                    cv.drawText(gates[i], x, y + 3.5f * S, tp);
                }
            }
            return true;
        }
        if ("FRAC".equals(fam)) {
            if ("KOCH".equals(arg)) {
                float s = 50f * S, size = 34f * S;
                // Two three-sided poly paths, rotated -90 and 90 degrees around the same centre,
                // overlap into a six-pointed outline.
                Path k1 = poly(s, s, size, 3, -90f), k2 = poly(s, s, size, 3, 90f);
                JozveStampArt.paintWatercolorShape(cv, k1, new RectF(16f * S, 16f * S, 84f * S, 84f * S), P, false,
                        S, st, fl, ink);
                JozveStampArt.paintWatercolorShape(cv, k2, new RectF(16f * S, 16f * S, 84f * S, 84f * S),
                        JozveStampArt.PAL_SKY, false, S, st, fl, ink);
            } else if ("CARPET".equals(arg)) {
                Path c = new Path();
                c.addRect(14f * S, 14f * S, 86f * S, 86f * S, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(cv, c, new RectF(14f * S, 14f * S, 86f * S, 86f * S), P, true,
                        S, st, fl, ink);
                // Clears the shader so the solid color fills the holes instead of the gradient.
                fl.setShader(null);
                fl.setColor(0xfffffdf7);
                cv.drawRect(38f * S, 38f * S, 62f * S, 62f * S, fl);
                cv.drawRect(38f * S, 38f * S, 62f * S, 62f * S, st);
                // The eight small 8-unit holes start at 21, 46 and 71 on each axis, and the centre
                // cell is skipped because the large 38..62 hole already covers it.
                for (int r2 = 0; r2 < 3; r2++) {
                    int rr = 21 + (r2 * 25);
                    for (int c2 = 0; c2 < 3; c2++) {
                        int cc = 21 + (c2 * 25);
                        if (r2 == 1 && c2 == 1) continue;
                        cv.drawRect(rr * S, cc * S, (rr + 8) * S, (cc + 8) * S, fl);
                        cv.drawRect(rr * S, cc * S, (rr + 8) * S, (cc + 8) * S, st);
                    }
                }
            } else { // fractal tree
                st.setColor(P[3]);
                // Depth 4 draws 1+2+4+8 = 15 segments, and the trunk of 24 units shrinks to about
                // 17.3, 12.4 and 9.0.
                drawFractalTree(cv, st, 50f * S, 86f * S, -90, 24f * S, 4, S);
            }
            return true;
        }
        if ("TREE".equals(fam)) {
            // Seven nodes form a complete binary tree, so the children of node k are 2k+1 and
            // 2k+2, which matches the edge list.
            float[][] nodes = {{50, 18}, {27, 46}, {73, 46}, {15, 76},
                    {39, 76}, {61, 76}, {85, 76}};
            int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {1, 4}, {2, 5}, {2, 6}};
            for (int[] e : edges)
                JozveStampArt.drawTubularBond(cv, nodes[e[0]][0] * S, nodes[e[0]][1] * S,
                        nodes[e[1]][0] * S, nodes[e[1]][1] * S, 1, S, st, ink);
            for (int i = 0; i < nodes.length; i++) {
                // With "RB", colors alternate by index (odd nodes terra, even nodes slate), not by
                // depth; otherwise the root is amber and the rest use P.
                int[] palette = "RB".equals(arg)
                        ? (i % 2 == 1 ? JozveStampArt.PAL_TERRA : JozveStampArt.PAL_SLATE)
                        : (i == 0 ? JozveStampArt.PAL_AMBER : P);
                JozveStampArt.drawWatercolorSphere(cv, nodes[i][0] * S, nodes[i][1] * S,
                        7.6f * S, palette, S, st, fl, ink);
            }
            return true;
        }
        if ("VENN".equals(fam)) {
            // The set count is clamped to 2..4, which keeps i inside the four-entry venn array.
            int sets = Math.max(2, Math.min(4, pi(arg, 3)));
            int[][] venn = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TERRA, JozveStampArt.PAL_EMERALD,
                    JozveStampArt.PAL_AMBER};
            for (int i = 0; i < sets; i++) {
                double ang = -Math.PI / 2 + i * (2 * Math.PI / sets);
                float cx = (50f + 14f * (float) Math.cos(ang)) * S;
                float cy = (50f + 14f * (float) Math.sin(ang)) * S;
                // The gradient runs from palette entry 0 to entry 2, with their alpha replaced by
                // 0x88 and 0x66 so overlapping circles stay see-through.
                fl.setShader(new RadialGradient(cx - 8f * S, cy - 8f * S, 30f * S,
                        new int[]{(venn[i][0] & 0x00ffffff) | 0x88000000,
                                (venn[i][2] & 0x00ffffff) | 0x66000000}, null, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, 24f * S, fl);
                fl.setShader(null);
                st.setColor(ink);
                cv.drawCircle(cx, cy, 24f * S, st);
            }
            return true;
        }
        if ("NET".equals(fam)) {
            if ("CLOUD".equals(arg)) {
                Path cloud = new Path();
                cloud.addRoundRect(new RectF(16f * S, 42f * S, 84f * S, 70f * S), 14f * S, 14f * S,
                        Path.Direction.CW);
                cloud.addCircle(36f * S, 42f * S, 16f * S, Path.Direction.CW);
                cloud.addCircle(58f * S, 36f * S, 18f * S, Path.Direction.CW);
                // The bounds start at y 18 because the top circle (centre 36, radius 18) reaches
                // that high.
                JozveStampArt.paintWatercolorShape(cv, cloud, new RectF(16f * S, 18f * S, 84f * S, 70f * S), P, true,
                        S, st, fl, ink);
                JozveStampArt.drawSparkNode(cv, 50f * S, 52f * S, 4f * S, S, st, fl);
            } else {
                // Four 13-unit bars stacked at y 16, 34, 52 and 70, alternating between P and
                // amber.
                for (int i = 0; i < 4; i++) {
                    float y = (16 + i * 18) * S;
                    Path b = new Path();
                    b.addRoundRect(new RectF(14f * S, y, 86f * S, y + 13f * S), 5f * S, 5f * S,
                            Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(cv, b, new RectF(14f * S, y, 86f * S, y + 13f * S),
                            i % 2 == 0 ? P : JozveStampArt.PAL_AMBER, false, S, st, fl, ink);
                }
            }
            return true;
        }
        if ("NN".equals(fam)) {
            String[] layers = arg.isEmpty() ? "3,4,2".split(",") : arg.split(",");
            // At most five layers are used, and each layer holds 1..5 nodes.
            int layerCount = Math.min(5, layers.length);
            float left = 14f * S, top = 20f, span = 60f;
            // Math.max keeps a one-layer net from dividing by zero; three layers give a spacing of
            // 36*S, so the columns sit at x 14, 50 and 86.
            float rr = 5.6f * S, spacing = 72f * S / Math.max(1, layerCount - 1);
            float[][] prev = null;
            for (int i = 0; i < layerCount; i++) {
                int nn = Math.max(1, Math.min(5, pi(layers[i], 3)));
                float[][] pos = new float[nn][2];
                float lx = left + i * (spacing);
                for (int j = 0; j < nn; j++) {
                    pos[j][0] = lx;
                    // Nodes spread evenly over y 20..80, and a single node is centred at 50, which
                    // also avoids dividing by nn-1 = 0.
                    pos[j][1] = (nn == 1 ? 50f : top + j * (span / (nn - 1))) * S;
                    if (prev != null) {
                        st.setColor(0x55162642);
                        st.setStrokeWidth(Math.max(0.8f * S, 0.95f * S));
                        // Each node connects to every node of the previous layer; all edges are
                        // drawn in this first pass so the spheres from the second pass cover the
                        // line ends.
                        for (float[] o : prev)
                            cv.drawLine(o[0], o[1], pos[j][0], pos[j][1], st);
                    }
                }
                prev = pos;
            }
            // Repeats the first pass's node positions; the input layer is cobalt, the output layer
            // terra and the hidden layers use P.
            for (int i = 0; i < layerCount; i++) {
                int nn = Math.max(1, Math.min(5, pi(layers[i], 3)));
                float lx = left + i * (spacing);
                int[] pal = i == 0 ? JozveStampArt.PAL_COBALT : (i == layerCount - 1 ? JozveStampArt.PAL_TERRA : P);
                for (int j = 0; j < nn; j++)
                    JozveStampArt.drawWatercolorSphere(cv, lx, (nn == 1 ? 50f : top + j * (span / (nn - 1))) * S,
                            rr, pal, S, st, fl, ink);
            }
            return true;
        }
        // any other family: four boxes joined by arrows
        float[][] boxes = {{12f, 16f}, {60f, 16f}, {12f, 62f}, {60f, 62f}};
        float head = 4.2f * S;
        JozveStampArt.drawFilledArrow(cv, 40f * S, 27f * S, 59f * S, 27f * S, head, st, fl,
                JozveStampArt.PAL_TERRA[2]);
        JozveStampArt.drawFilledArrow(cv, 26f * S, 38f * S, 26f * S, 61f * S, head, st, fl, P[3]);
        JozveStampArt.drawFilledArrow(cv, 74f * S, 38f * S, 74f * S, 61f * S, head, st, fl, P[3]);
        JozveStampArt.drawFilledArrow(cv, 40f * S, 73f * S, 59f * S, 73f * S, head, st, fl,
                JozveStampArt.PAL_EMERALD[2]);
        for (int i = 0; i < 4; i++) {
            RectF box = new RectF(boxes[i][0] * S, boxes[i][1] * S, (boxes[i][0] + 28f) * S,
                    (boxes[i][1] + 22f) * S);
            Path b = new Path();
            b.addRoundRect(box, 6f * S, 6f * S, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(cv, b, box,
                    i == 0 ? JozveStampArt.PAL_COBALT : i == 3 ? JozveStampArt.PAL_EMERALD : P, true, S,
                    st, fl, ink);
        }
        return true;
    }
    /**
     * Each call draws one segment from (x,y) at angle ang and then recurses twice from its end at
     * plus and minus 27 degrees with 72% of the length, stopping when depth reaches 0.
     */
    private static void drawFractalTree(Canvas cv, Paint st, float x, float y,
                                         double ang, float len, int depth, float S) {
        if (depth <= 0) return;
        // The stroke width scales with depth (2.88*S at depth 4) but never drops below 0.8*S, so
        // depth 1 is drawn at 0.8*S rather than 0.72*S.
        st.setStrokeWidth(Math.max(0.8f * S, (depth) * 0.72f * S));
        float x2 = x + (float) Math.cos(Math.toRadians(ang)) * len;
        float y2 = y + (float) Math.sin(Math.toRadians(ang)) * len;
        cv.drawLine(x, y, x2, y2, st);
        drawFractalTree(cv, st, x2, y2, ang - 27, len * 0.72f, depth - 1, S);
        drawFractalTree(cv, st, x2, y2, ang + 27, len * 0.72f, depth - 1, S);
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
            // draw a square grid of dots across 22..78, with side 4 or 8. Any other count places
            // the dots on a circle of radius 27, starting at 45°.
            JozveStampArt.drawChartPlate(canvas,true,k,ink,shade,outline); int qam=Math.max(2,pi(label,4)); if(qam==16||qam==64){ int side=qam==16?4:8; for(int y=0;y<side;y++) for(int x=0;x<side;x++) JozveStampArt.drawWatercolorSphere(canvas,(22+x*(56f/(side-1)))*k,(22+y*(56f/(side-1)))*k,3.3f*k,pal,k,ink,shade,outline); }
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
    /**
     * Returns true on every path, so the result cannot signal an unknown type; that case gets the
     * stacked-arrow chart at the end. With k = 2, the centre 50 * k lands at pixel 100.
     */
    private static boolean drawOpticsPhys(Canvas c, ASpec s, int[] pal, float k, Paint fill, Paint line, Paint txt, int ink) {
        // split drops trailing empty pieces, so "FEYN:" gives one piece and m is ""; "FEYN:e:x"
        // gives m = "e" and ignores the rest. An empty spec yields type "" and reaches the default
        // picture.
        String[] p = s.spec.split(":"); String type = p[0]; String m = p.length > 1 ? p[1] : "";
        if ("FEYN".equals(type)) {
            // Four arrows meet at two vertices on y = 50: two legs end at x = 33 and two start at
            // x = 67. All four use pal[3], so pal needs at least four entries.
            JozveStampArt.drawFilledArrow(c, 12 * k, 20 * k, 33 * k, 50 * k, 4.5f * k, fill, line, pal[3]);
            JozveStampArt.drawFilledArrow(c, 33 * k, 50 * k, 12 * k, 80 * k, 4.5f * k, fill, line, pal[3]);
            JozveStampArt.drawFilledArrow(c, 67 * k, 50 * k, 88 * k, 20 * k, 4.5f * k, fill, line, pal[3]);
            JozveStampArt.drawFilledArrow(c, 88 * k, 80 * k, 67 * k, 50 * k, 4.5f * k, fill, line, pal[3]);
            // The zigzag joins the vertices in eight steps of 4.25 units, ending at 33 + 8 × 4.25
            // = 67. Even steps sit on y = 50, i = 1 and 5 rise 6.5 units and i = 3 and 7 drop 6.5.
            // The colour and width set on fill here stay on it for the later calls.
            fill.setColor(JozveStampArt.PAL_TERRA[2]); fill.setStrokeWidth(2.2f * k); Path pp = new Path(); pp.moveTo(33 * k, 50 * k); for (int i = 1; i <= 8; i++) { float x = 33 * k + 4.25f * i * k; float y = 50 * k + (i % 2 == 0 ? 0 : (i % 4 == 1 ? -6.5f : 6.5f)) * k; pp.lineTo(x, y); } c.drawPath(pp, fill);
            // The nodes are drawn after the zigzag and arrows, so they sit on top of the line ends
            // at both vertices.
            JozveStampArt.drawSparkNode(c, 33 * k, 50 * k, 3.6f * k, k, fill, line);
            JozveStampArt.drawSparkNode(c, 67 * k, 50 * k, 3.6f * k, k, fill, line);
            // With no modifier the badge shows "γ"; "FEYN:g" shows "g".
            JozveStampArt.drawMiniBadge(c, 50 * k, 32 * k, m.isEmpty() ? "γ" : m, JozveStampArt.PAL_TERRA, k, fill, line, txt);
            return true;
        }
        if ("RAY".equals(type)) {
            // The axis uses fill exactly as the caller passed it, since this branch has not set
            // its colour yet.
            c.drawLine(8 * k, 50 * k, 92 * k, 50 * k, fill);
            // Both curves run from (50,14) to (50,86), with controls at x = 65 and x = 35, so the
            // outline bulges both ways into a lens.
            Path lens = new Path(); lens.moveTo(50 * k, 14 * k); lens.quadTo(65 * k, 50 * k, 50 * k, 86 * k); lens.quadTo(35 * k, 50 * k, 50 * k, 14 * k); lens.close();
            JozveStampArt.paintWatercolorShape(c, lens, new RectF(35 * k, 14 * k, 65 * k, 86 * k), JozveStampArt.PAL_SKY, false, k, fill, line, ink);
            // The incoming ray runs level at y = 32 to the lens centre line, and the bent arrow
            // continues to (86,64). A second arrow, in pal[3], runs from the ray's start to the
            // same end point.
            fill.setColor(JozveStampArt.PAL_TERRA[2]); c.drawLine(12 * k, 32 * k, 50 * k, 32 * k, fill); JozveStampArt.drawFilledArrow(c, 50 * k, 32 * k, 86 * k, 64 * k, 4.5f * k, fill, line, JozveStampArt.PAL_TERRA[2]); JozveStampArt.drawFilledArrow(c, 12 * k, 32 * k, 86 * k, 64 * k, 4.5f * k, fill, line, pal[3]);
            // The node marks where the bent ray crosses the axis: from (50,32) it drops 32 units
            // over 36, so it reaches y = 50 near x = 70.
            JozveStampArt.drawSparkNode(c, 70 * k, 50 * k, 3.2f * k, k, fill, line);
            return true;
        }
        if ("FIELD".equals(type)) {
            // The bar spans the gap between the charges: spheres of radius 11 centred at 26 and 74
            // end at 37 and 63.
            fill.setColor(pal[3]); fill.setStrokeWidth(1.6f * k); c.drawLine(36 * k, 50 * k, 64 * k, 50 * k, fill);
            // Canvas arc angles run clockwise from the positive x axis, so 195 + 150 covers the
            // upper half of the circle and 15 + 150 the lower half. Each leaves 15-degree gaps
            // near 0 and 180 degrees, where the charges sit.
            c.drawArc(new RectF(22 * k, 22 * k, 78 * k, 78 * k), 195, 150, false, fill); c.drawArc(new RectF(22 * k, 22 * k, 78 * k, 78 * k), 15, 150, false, fill); c.drawArc(new RectF(16 * k, 10 * k, 84 * k, 90 * k), 210, 120, false, fill);
            JozveStampArt.drawWatercolorSphere(c, 26 * k, 50 * k, 11 * k, JozveStampArt.PAL_TERRA, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 74 * k, 50 * k, 11 * k, JozveStampArt.PAL_COBALT, k, fill, line, ink);
            // A baseline at y = 54 puts each sign slightly below its sphere centre at y = 50;
            // horizontal placement follows txt's alignment, which is not set here.
            txt.setColor(ink); txt.setTextSize(11 * k); c.drawText("+", 26 * k, 54 * k, txt); c.drawText("−", 74 * k, 54 * k, txt);
            return true;
        }
        if ("BAND".equals(type)) {
            // The bands are each 22 units tall, with a 28-unit gap between y = 36 and y = 64; the
            // RectF passed below repeats these bounds.
            Path top = new Path(); RectF top0 = new RectF(16 * k, 14 * k, 84 * k, 36 * k); top.addRoundRect(top0, 5 * k, 5 * k, Path.Direction.CW);
            Path bot = new Path(); RectF bot0 = new RectF(16 * k, 64 * k, 84 * k, 86 * k); bot.addRoundRect(bot0, 5 * k, 5 * k, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, top, new RectF(16 * k, 14 * k, 84 * k, 36 * k), JozveStampArt.PAL_TERRA, true, k, fill, line, ink);
            JozveStampArt.paintWatercolorShape(c, bot, new RectF(16 * k, 64 * k, 84 * k, 86 * k), JozveStampArt.PAL_COBALT, true, k, fill, line, ink);
            // The arrow rises from the lower band's top edge at 64 to 37, one unit under the upper
            // band.
            JozveStampArt.drawFilledArrow(c, 50 * k, 64 * k, 50 * k, 37 * k, 4.5f * k, fill, line, JozveStampArt.PAL_AMBER[3]);
            // Each label's baseline lies inside its band: 28 within 14–36 and 78 within 64–86.
            txt.setColor(ink); txt.setTextSize(9 * k); c.drawText("CB", 50 * k, 28 * k, txt); c.drawText("VB", 50 * k, 78 * k, txt);
            return true;
        }
        if ("THERMO".equals(type)) {
            JozveStampArt.drawChartPlate(c, false, k, fill, line, ink);
            // The region's corners are (26,24), (78,48) and (28,70); the control point at y = 72
            // sets the bottom of the bounds below.
            Path area = new Path(); area.moveTo(26 * k, 24 * k); area.quadTo(56 * k, 26 * k, 78 * k, 48 * k); area.quadTo(66 * k, 72 * k, 28 * k, 70 * k); area.close();
            // Passes PAL_TERRA[3] where the other calls pass ink.
            JozveStampArt.paintWatercolorShape(c, area, new RectF(26 * k, 24 * k, 78 * k, 72 * k), pal, true, k, fill, line, JozveStampArt.PAL_TERRA[3]);
            JozveStampArt.drawSparkNode(c, 26 * k, 24 * k, 3.2f * k, k, fill, line); JozveStampArt.drawSparkNode(c, 78 * k, 48 * k, 3.2f * k, k, fill, line);
            return true;
        }
        JozveStampArt.drawChartPlate(c, false, k, fill, line, ink);
        // Four rules sit 17 units apart, at y = 76, 59, 42 and 25, drawn with fill as
        // drawChartPlate left it.
        for (int i = 0; i < 4; i++) c.drawLine(20 * k, (76 - i * 17) * k, 82 * k, (76 - i * 17) * k, fill);
        // The arrows start on the rules at 25, 42 and 59 and all end at 75, giving lengths of 50,
        // 33 and 16 from left to right.
        JozveStampArt.drawFilledArrow(c, 36 * k, 25 * k, 36 * k, 75 * k, 4.2f * k, fill, line, JozveStampArt.PAL_TERRA[2]); JozveStampArt.drawFilledArrow(c, 54 * k, 42 * k, 54 * k, 75 * k, 4.2f * k, fill, line, JozveStampArt.PAL_COBALT[2]); JozveStampArt.drawFilledArrow(c, 70 * k, 59 * k, 70 * k, 75 * k, 4.2f * k, fill, line, JozveStampArt.PAL_EMERALD[2]);
        return true;
    }
    /**
     * Follows the same contract as drawOpticsPhys: the same spec split, true on every path, and an
     * oval with three spheres for an unmatched type.
     */
    private static boolean drawAnatBio(Canvas c, ASpec s, int[] pal, float k, Paint fill, Paint line, Paint txt, int ink) {
        String[] p = s.spec.split(":"); String type = p[0]; String m = p.length > 1 ? p[1] : "";
        if ("FRACTURE".equals(type)) {
            Path bone = new Path(); bone.addRoundRect(new RectF(35 * k, 12 * k, 65 * k, 88 * k), 12 * k, 12 * k, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, bone, new RectF(35 * k, 12 * k, 65 * k, 88 * k), JozveStampArt.PAL_AMBER, true, k, fill, line, ink);
            // "OBLIQ" draws a diagonal crack, "SPIRAL" a curve, "COMM" a main line plus two
            // splinters, and any other modifier, including none, a straight line at y = 50.
            fill.setColor(JozveStampArt.PAL_TERRA[3]); fill.setStrokeWidth(2.4f * k); if ("OBLIQ".equals(m)) c.drawLine(34 * k, 36 * k, 66 * k, 64 * k, fill); else if ("SPIRAL".equals(m)) { Path pp = new Path(); pp.moveTo(35 * k, 34 * k); pp.quadTo(66 * k, 48 * k, 35 * k, 64 * k); c.drawPath(pp, fill); } else if ("COMM".equals(m)) { c.drawLine(35 * k, 46 * k, 65 * k, 54 * k, fill); c.drawLine(50 * k, 42 * k, 43 * k, 62 * k, fill); c.drawLine(56 * k, 44 * k, 63 * k, 60 * k, fill); } else c.drawLine(34 * k, 50 * k, 66 * k, 50 * k, fill);
            return true;
        }
        // STREP centres run x = 18, 34 … 82, with y alternating 56 and 44. SPIRAL builds eight
        // half-waves ending at x = 23, 32 … 86, with controls swinging to 70 then 30. It strokes
        // the path wide in ink, then narrower in pal[1] on top. VIRUS places eight spikes 45
        // degrees apart at radius 35 (i = 2 gives (50,85)) and paints the body last, layering it
        // over the spike roots.
        if ("MICRO".equals(type)) {
            // With radius 9.5, close neighbours such as (52,34) and (66,48), about 19.8 apart,
            // nearly touch.
            if ("COCCUS".equals(m)) { float[][] pts = {{34,42},{52,34},{66,48},{44,62},{60,66}}; for (float[] q : pts) JozveStampArt.drawWatercolorSphere(c, q[0] * k, q[1] * k, 9.5f * k, pal, k, fill, line, ink); }
            else if ("STREP".equals(m)) { for (int i = 0; i < 5; i++) { float x = 18 + i * 16; JozveStampArt.drawWatercolorSphere(c, x * k, (50 + (i % 2 == 0 ? -6 : 6)) * k, 8.8f * k, pal, k, fill, line, ink); } }
            else if ("SPIRAL".equals(m)) { Path pp = new Path(); pp.moveTo(14 * k, 50 * k); for (int i = 1; i <= 8; i++) { float x = 14 + i * 9; pp.quadTo((x - 4.5f) * k, (i % 2 == 0 ? 30 : 70) * k, x * k, 50 * k); } fill.setColor(ink); fill.setStrokeWidth(4.5f * k); c.drawPath(pp, fill); fill.setColor(pal[1]); fill.setStrokeWidth(2.2f * k); c.drawPath(pp, fill); }
            else if ("VIRUS".equals(m)) { for (int i = 0; i < 8; i++) { double ang = Math.PI * i / 4; float x = 50 + (float) Math.cos(ang) * 35; float y = 50 + (float) Math.sin(ang) * 35; JozveStampArt.drawTubularBond(c, 50 * k, 50 * k, x * k, y * k, 1, k, fill, ink); JozveStampArt.drawWatercolorSphere(c, x * k, y * k, 4.2f * k, JozveStampArt.PAL_TERRA, k, fill, line, ink); } JozveStampArt.paintWatercolorShape(c, poly(50 * k, 50 * k, 24 * k, 6, 0), new RectF(26 * k, 26 * k, 74 * k, 74 * k), pal, true, k, fill, line, ink); }
            else { Path ell = new Path(); RectF oval = new RectF(18 * k, 34 * k, 74 * k, 66 * k); ell.addRoundRect(oval, 16 * k, 16 * k, Path.Direction.CW); JozveStampArt.paintWatercolorShape(c, ell, new RectF(18 * k, 34 * k, 74 * k, 66 * k), pal, true, k, fill, line, ink); Path fl = new Path(); fl.moveTo(74 * k, 50 * k); fl.quadTo(84 * k, 36 * k, 92 * k, 54 * k); c.drawPath(fl, fill); }
            return true;
        }
        if ("BOTANY".equals(type)) {
            // The curves share the endpoints (50,12) and (50,84), with controls at x = 86 and x =
            // 14, so the leaf is symmetric about x = 50.
            Path leaf = new Path(); leaf.moveTo(50 * k, 12 * k); leaf.quadTo(86 * k, 42 * k, 50 * k, 84 * k); leaf.quadTo(14 * k, 42 * k, 50 * k, 12 * k); leaf.close();
            JozveStampArt.paintWatercolorShape(c, leaf, new RectF(14 * k, 12 * k, 86 * k, 84 * k), JozveStampArt.PAL_EMERALD, true, k, fill, line, ink);
            // The midrib runs past the leaf tip at 84 down to 92, leaving a stalk. Each vein pair
            // leaves it at y = 36, 52 and 66 and rises 8 units over 17.
            fill.setColor(ink); c.drawLine(50 * k, 14 * k, 50 * k, 92 * k, fill); for (int y : new int[]{36, 52, 66}) { c.drawLine(50 * k, y * k, 33 * k, (y - 8) * k, fill); c.drawLine(50 * k, y * k, 67 * k, (y - 8) * k, fill); }
            return true;
        }
        if ("ORGAN".equals(type)) {
            // The BRAIN lines use fill as paintWatercolorShape left it. HEART starts at the bottom
            // point (50,84) and meets at the notch (50,36). KIDNEY dips in at (44,50). Any other
            // modifier gets nested spheres.
            if ("BRAIN".equals(m)) { Path brain = new Path(); brain.addOval(new RectF(14 * k, 22 * k, 86 * k, 76 * k), Path.Direction.CW); JozveStampArt.paintWatercolorShape(c, brain, new RectF(14 * k, 22 * k, 86 * k, 76 * k), pal, true, k, fill, line, ink); c.drawLine(50 * k, 22 * k, 50 * k, 76 * k, fill); c.drawArc(new RectF(24 * k, 32 * k, 46 * k, 54 * k), 0, 220, false, fill); c.drawArc(new RectF(54 * k, 32 * k, 76 * k, 54 * k), -40, 220, false, fill); }
            else if ("HEART".equals(m)) { Path heart = new Path(); heart.moveTo(50 * k, 84 * k); heart.cubicTo(12 * k, 58 * k, 16 * k, 20 * k, 38 * k, 22 * k); heart.quadTo(50 * k, 28 * k, 50 * k, 36 * k); heart.quadTo(50 * k, 28 * k, 62 * k, 22 * k); heart.cubicTo(84 * k, 20 * k, 88 * k, 58 * k, 50 * k, 84 * k); JozveStampArt.paintWatercolorShape(c, heart, new RectF(14 * k, 20 * k, 86 * k, 84 * k), JozveStampArt.PAL_TERRA, true, k, fill, line, ink); }
            else if ("KIDNEY".equals(m)) { Path kidney = new Path(); kidney.moveTo(48 * k, 18 * k); kidney.cubicTo(84 * k, 14 * k, 84 * k, 86 * k, 48 * k, 82 * k); kidney.cubicTo(28 * k, 80 * k, 36 * k, 58 * k, 44 * k, 50 * k); kidney.cubicTo(36 * k, 42 * k, 28 * k, 20 * k, 48 * k, 18 * k); JozveStampArt.paintWatercolorShape(c, kidney, new RectF(28 * k, 16 * k, 82 * k, 84 * k), pal, true, k, fill, line, ink); }
            else { JozveStampArt.drawWatercolorSphere(c, 50 * k, 50 * k, 32 * k, pal, k, fill, line, ink);
            // The smaller sphere must follow the radius-32 one, or it would be painted over.
            JozveStampArt.drawWatercolorSphere(c, 50 * k, 50 * k, 14 * k, JozveStampArt.PAL_AMBER, k, fill, line, ink); }
            return true;
        }
        if ("INSTR".equals(type)) {
            Path box = new Path(); box.addRoundRect(new RectF(16 * k, 20 * k, 84 * k, 80 * k), 14 * k, 14 * k, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, box, new RectF(16 * k, 20 * k, 84 * k, 80 * k), pal, true, k, fill, line, ink);
            JozveStampArt.drawWatercolorSphere(c, 50 * k, 50 * k, 19 * k, JozveStampArt.PAL_SLATE, k, fill, line, ink);
            // The cross spans 39–61, inside the radius-19 sphere, which spans 31–69 around
            // (50,50).
            fill.setColor(JozveStampArt.PAL_TERRA[3]); fill.setStrokeWidth(2.6f * k); c.drawLine(39 * k, 50 * k, 61 * k, 50 * k, fill); c.drawLine(50 * k, 39 * k, 50 * k, 61 * k, fill);
            return true;
        }
        // Spheres of radius 14.5, 6 and 5 are layered over the oval in draw order, the later ones
        // on top.
        Path ear = new Path(); ear.addOval(new RectF(12 * k, 22 * k, 88 * k, 78 * k), Path.Direction.CW); JozveStampArt.paintWatercolorShape(c, ear, new RectF(12 * k, 22 * k, 88 * k, 78 * k), pal, false, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 42 * k, 50 * k, 14.5f * k, JozveStampArt.PAL_AMBER, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 68 * k, 42 * k, 6 * k, JozveStampArt.PAL_TERRA, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 66 * k, 60 * k, 5 * k, JozveStampArt.PAL_EMERALD, k, fill, line, ink);
        return true;
    }
    /**
     * Draws the engineering figure for a spec family and returns true on every path. PID picks a
     * subtype figure. SEC draws a beam cross-section and BEAM a supported beam. AERO draws an
     * airfoil. Any other family, including one with no colon, falls through to the gear at the
     * end.
     */
    private static boolean drawEngPid(Canvas c, ScienceStampPackAtlas.ASpec lit, int[] pal, float u, Paint fill, Paint glint, Paint line, int pulse) {
        String[] parts = lit.spec.split(":");
        String fam = parts[0];
        // Without a colon, split returns a single element, so sub becomes "" and only the defaults
        // below can match it.
        String sub = parts.length > 1 ? parts[1] : "";
        String eng = fam;
        if ("PID".equals(eng)) {
            // Tested first, so a subtype such as "V_PUMP" draws the valve and never reaches the
            // pump test.
            if (sub.startsWith("V_")) {
                // Two triangles meet at their tips in the centre (50,50), forming the bowtie body.
                // Each one's bounds rectangle is exactly its 36-by-40 extent.
                Path l = new Path();
                l.moveTo(14f * u, 30f * u);
                l.lineTo(14f * u, 70f * u);
                l.lineTo(50f * u, 50f * u);
                l.close();
                Path r = new Path();
                r.moveTo(86f * u, 30f * u);
                r.lineTo(86f * u, 70f * u);
                r.lineTo(50f * u, 50f * u);
                r.close();
                RectF lb = new RectF(14f * u, 30f * u, 50f * u, 70f * u);
                RectF rb = new RectF(50f * u, 30f * u, 86f * u, 70f * u);
                JozveStampArt.paintWatercolorShape(c, l, lb, pal, true, u, fill, glint, pulse);
                JozveStampArt.paintWatercolorShape(c, r, rb, pal, true, u, fill, glint, pulse);
                // The vertical bond runs up from the centre to y=20. The horizontal bond at y=20
                // spans 34..66, so its midpoint sits on the stem's top.
                JozveStampArt.drawTubularBond(c, 50f * u, 50f * u, 50f * u, 20f * u, 1, u, fill, pulse);
                JozveStampArt.drawTubularBond(c, 34f * u, 20f * u, 66f * u, 20f * u, 1, u, fill, pulse);
                if (sub.equals("V_BALL") || sub.equals("V_GLOBE")) {
                    JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 8f * u, JozveStampArt.PAL_TERRA, u, fill, glint, pulse);
                }
                return true;
            }
            // Sphere radius 25 centred at (50,54) spans x 25..75 and y 29..79. The inlet bond
            // ending at x=26 and the outlet starting at y=28 therefore both touch its edge.
            if (sub.startsWith("PUMP") || sub.startsWith("COMP")) {
                JozveStampArt.drawTubularBond(c, 10f * u, 54f * u, 26f * u, 54f * u, 1, u, fill, pulse);
                JozveStampArt.drawTubularBond(c, 50f * u, 28f * u, 88f * u, 28f * u, 1, u, fill, pulse);
                JozveStampArt.drawWatercolorSphere(c, 50f * u, 54f * u, 25f * u, pal, u, fill, glint, pulse);
                // The bounds passed with this poly outline are its centre (50,54) plus or minus
                // the radius argument 12.
                Path imp = poly(50f * u, 54f * u, 12f * u, 3, 0f);
                JozveStampArt.paintWatercolorShape(c, imp, new RectF(38f * u, 42f * u, 62f * u, 66f * u),
                    JozveStampArt.PAL_TERRA, false, u, fill, glint, pulse);
            } else if (sub.startsWith("COL") || sub.startsWith("RX")) {
                Path shell = new Path();
                shell.addRoundRect(new RectF(30f * u, 12f * u, 70f * u, 88f * u), 16f * u, 16f * u, Path.Direction.CW);
                RectF b = new RectF(30f * u, 12f * u, 70f * u, 88f * u);
                JozveStampArt.paintWatercolorShape(c, shell, b, pal, true, u, fill, glint, pulse);
                // The tray lines run x 32..68, two units inside the shell's 30..70 sides, at three
                // evenly spaced heights.
                int[] rows = {32, 50, 68};
                for (int yy : rows) {
                    float py = yy * u;
                    c.drawLine(32f * u, py, 68f * u, py, fill);
                }
            } else {
                // Default PID figure: a sphere of radius 29 spanning 21..79, with a zigzag from
                // x=22 to 78 drawn across it in a stroke width scaled by u.
                JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 29f * u, pal, u, fill, glint, pulse);
                Path curve = new Path();
                curve.moveTo(22f * u, 50f * u);
                curve.lineTo(38f * u, 34f * u);
                curve.lineTo(62f * u, 66f * u);
                curve.lineTo(78f * u, 50f * u);
                fill.setColor(JozveStampArt.PAL_TERRA[3]);
                fill.setStrokeWidth(2.4f * u);
                c.drawPath(curve, fill);
            }
            return true;
        }
        if ("SEC".equals(eng)) {
            Path p = new Path();
            // Subtypes L, T and C select those profiles. Anything else gets the I-shaped outline:
            // flanges 20..80 wide, 12 units deep, and a web 43..57.
            if ("L".equals(sub)) {
                p.moveTo(24f * u, 16f * u);
                p.lineTo(40f * u, 16f * u);
                p.lineTo(40f * u, 68f * u);
                p.lineTo(78f * u, 68f * u);
                p.lineTo(78f * u, 84f * u);
                p.lineTo(24f * u, 84f * u);
                p.close();
            } else if ("T".equals(sub)) {
                p.moveTo(16f * u, 18f * u);
                p.lineTo(84f * u, 18f * u);
                p.lineTo(84f * u, 34f * u);
                p.lineTo(58f * u, 34f * u);
                p.lineTo(58f * u, 84f * u);
                p.lineTo(42f * u, 84f * u);
                p.lineTo(42f * u, 34f * u);
                p.lineTo(16f * u, 34f * u);
                p.close();
            } else if ("C".equals(sub)) {
                p.moveTo(24f * u, 16f * u);
                p.lineTo(76f * u, 16f * u);
                p.lineTo(76f * u, 30f * u);
                p.lineTo(40f * u, 30f * u);
                p.lineTo(40f * u, 70f * u);
                p.lineTo(76f * u, 70f * u);
                p.lineTo(76f * u, 84f * u);
                p.lineTo(24f * u, 84f * u);
                p.close();
            } else {
                p.moveTo(20f * u, 16f * u);
                p.lineTo(80f * u, 16f * u);
                p.lineTo(80f * u, 28f * u);
                p.lineTo(57f * u, 28f * u);
                p.lineTo(57f * u, 72f * u);
                p.lineTo(80f * u, 72f * u);
                p.lineTo(80f * u, 84f * u);
                p.lineTo(20f * u, 84f * u);
                p.lineTo(20f * u, 72f * u);
                p.lineTo(43f * u, 72f * u);
                p.lineTo(43f * u, 28f * u);
                p.lineTo(20f * u, 28f * u);
                p.close();
            }
            // Every profile shares this 16..84 bounds box, even when its outline is narrower, as
            // with L spanning x 24..78.
            RectF b = new RectF(16f * u, 16f * u, 84f * u, 84f * u);
            JozveStampArt.paintWatercolorShape(c, p, b, pal, true, u, fill, glint, pulse);
            return true;
        }
        if ("BEAM".equals(eng)) {
            Path bar = new Path();
            // The bar spans x 14..86 and y 50..62. The supports below are centred at x=20 and x=80
            // with radius 9, so their bounds run 11..29 and 71..89 and start at the bar's
            // underside, y=62.
            bar.addRoundRect(new RectF(14f * u, 50f * u, 86f * u, 62f * u), 3f * u, 3f * u, Path.Direction.CW);
            RectF bb = new RectF(14f * u, 50f * u, 86f * u, 62f * u);
            JozveStampArt.paintWatercolorShape(c, bar, bb, pal, true, u, fill, glint, pulse);
            JozveStampArt.paintWatercolorShape(c, poly(20f * u, 71f * u, 9f * u, 3, -90f),
                new RectF(11f * u, 62f * u, 29f * u, 80f * u), JozveStampArt.PAL_SLATE, false, u, fill, glint, pulse);
            JozveStampArt.paintWatercolorShape(c, poly(80f * u, 71f * u, 9f * u, 3, -90f),
                new RectF(71f * u, 62f * u, 89f * u, 80f * u), JozveStampArt.PAL_SLATE, false, u, fill, glint, pulse);
            // The loop covers x = 22, 36, 50, 64, 78. These five load arrows point down from y=22
            // to just above the bar at 48. The line drawn afterwards joins their tails.
            for (int x = 22; x <= 78; x += 14) {
                JozveStampArt.drawFilledArrow(c, x * u, 22f * u, x * u, 48f * u, 4f * u, fill, glint, JozveStampArt.PAL_TERRA[2]);
            }
            fill.setColor(JozveStampArt.PAL_TERRA[2]);
            c.drawLine(22f * u, 22f * u, 78f * u, 22f * u, fill);
            return true;
        }
        if ("AERO".equals(eng)) {
            Path wing = new Path();
            wing.moveTo(12f * u, 54f * u);
            // The upper surface is a cubic from the leading edge (12,54) to the trailing edge
            // (88,54). The quad closes the lower surface back with a shallow dip toward y=64,
            // which sets the bounds' bottom. The top of 22 matches the first control point's
            // height.
            wing.cubicTo(24f * u, 22f * u, 62f * u, 28f * u, 88f * u, 54f * u);
            wing.quadTo(52f * u, 64f * u, 12f * u, 54f * u);
            wing.close();
            RectF b = new RectF(12f * u, 22f * u, 88f * u, 64f * u);
            JozveStampArt.paintWatercolorShape(c, wing, b, pal, true, u, fill, glint, pulse);
            // The two flow arrows run left to right above and below the wing. The third arrow
            // points up from y=40 to 12 at x=44.
            JozveStampArt.drawFilledArrow(c, 8f * u, 26f * u, 90f * u, 26f * u, 4.2f * u, fill, glint, JozveStampArt.PAL_SKY[3]);
            JozveStampArt.drawFilledArrow(c, 8f * u, 76f * u, 90f * u, 76f * u, 4.2f * u, fill, glint, JozveStampArt.PAL_SKY[3]);
            JozveStampArt.drawFilledArrow(c, 44f * u, 40f * u, 44f * u, 12f * u, 4.8f * u, fill, glint, JozveStampArt.PAL_TERRA[2]);
            return true;
        }
        // 32-point outline alternating between inner and outer radius (gear teeth)
        Path gear = new Path();
        // The step is 2π/32, or 11.25°. Points with t%4 equal to 1 or 2 use the outer radius 36
        // and the rest use 27, giving 8 teeth of two outer points each. For example, t=5 gives
        // 5%4=1, so that point sits at radius 36u.
        for (int t = 0; t < 32; t++) {
            double ang = t * (6.283185307179586 / 32);
            float r = (t % 4 == 1 || t % 4 == 2) ? 36f * u : 27f * u;
            float px = 50f * u + (float) Math.cos(ang) * r;
            float py = 50f * u + (float) Math.sin(ang) * r;
            if (t == 0) {
                gear.moveTo(px, py);
            } else {
                gear.lineTo(px, py);
            }
        }
        gear.close();
        JozveStampArt.paintWatercolorShape(c, gear, new RectF(14f * u, 14f * u, 86f * u, 86f * u), pal, true, u, fill, glint, pulse);
        // The shader is cleared before the color is set. A shader left on glint by the watercolor
        // call would take precedence over the plain hub color.
        glint.setShader(null);
        glint.setColor(0xFFFFFDF7);
        c.drawCircle(50f * u, 50f * u, 13f * u, glint);
        // The same hub circle is drawn again with fill, in whatever style and color fill currently
        // carries.
        c.drawCircle(50f * u, 50f * u, 13f * u, fill);
        return true;
    }
    /**
     * Draws the earth and space figure and returns true on every path. GEO chooses fault, volcano
     * or the strata default. ASTRO chooses orbit, galaxy, black hole or the ringed-planet default.
     * Any other family draws the globe at the end.
     */
    private static boolean drawEarthSpace(Canvas c, ScienceStampPackAtlas.ASpec lit, int[] pal, float u, Paint fill, Paint glint, Paint line, int pulse) {
        String[] parts = lit.spec.split(":");
        String fam = parts[0];
        String sub = parts.length > 1 ? parts[1] : "";
        String eng = fam;
        if ("GEO".equals(eng)) {
            if ("FAULT".equals(sub)) {
                Path j = new Path();
                // The right block is raised by 12 units (18..68 against 30..80), which shows the
                // offset across the slanted fault line drawn at x 46..54.
                j.addRect(12f * u, 30f * u, 48f * u, 80f * u, Path.Direction.CW);
                Path j2 = new Path();
                j2.addRect(52f * u, 18f * u, 88f * u, 68f * u, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, j, new RectF(12f * u, 30f * u, 48f * u, 80f * u), JozveStampArt.PAL_AMBER, true, u, fill, glint, pulse);
                JozveStampArt.paintWatercolorShape(c, j2, new RectF(52f * u, 18f * u, 88f * u, 68f * u), pal, true, u, fill, glint, pulse);
                fill.setColor(JozveStampArt.PAL_TERRA[3]);
                fill.setStrokeWidth(2.4f * u);
                c.drawLine(46f * u, 12f * u, 54f * u, 88f * u, fill);
                return true;
            }
            if ("VOLC".equals(sub)) {
                // The cone is a trapezoid with a flat top from 41 to 59 at y=30. The vent strip
                // 45..55 sits inside that top, and the spark is placed above it at y=22.
                Path cone = new Path();
                cone.moveTo(12f * u, 84f * u);
                cone.lineTo(41f * u, 30f * u);
                cone.lineTo(59f * u, 30f * u);
                cone.lineTo(88f * u, 84f * u);
                cone.close();
                JozveStampArt.paintWatercolorShape(c, cone, new RectF(12f * u, 30f * u, 88f * u, 84f * u), JozveStampArt.PAL_AMBER, true, u, fill, glint, pulse);
                Path vent = new Path();
                vent.addRoundRect(new RectF(45f * u, 30f * u, 55f * u, 84f * u), 3f * u, 3f * u, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, vent, new RectF(45f * u, 30f * u, 55f * u, 84f * u), JozveStampArt.PAL_TERRA, false, u, fill, glint, JozveStampArt.PAL_TERRA[3]);
                JozveStampArt.drawSparkNode(c, 50f * u, 22f * u, 5f * u, u, fill, glint);
                return true;
            }
            // Three wavy strata have baselines at y 32, 50 and 68, each 18 apart. Each one's first
            // control point is 14 above its baseline and its second 14 below. Only the middle band
            // uses the terra color.
            for (int band = 0; band < 3; band++) {
                Path w = new Path();
                w.moveTo(12f * u, (32 + band * 18) * u);
                w.quadTo(32f * u, (18 + band * 18) * u, 50f * u, (32 + band * 18) * u);
                w.quadTo(68f * u, (46 + band * 18) * u, 88f * u, (32 + band * 18) * u);
                fill.setColor(band == 1 ? JozveStampArt.PAL_TERRA[2] : pal[3]);
                fill.setStrokeWidth(2.2f * u);
                c.drawPath(w, fill);
            }
            return true;
        }
        if ("ASTRO".equals(eng)) {
            if ("ORBIT".equals(sub)) {
                fill.setColor(0x88162642);
                // A translucent orbit oval is drawn first so both bodies paint over it. The small
                // body at (80,42) sits near the oval's right end.
                c.drawOval(new RectF(10f * u, 28f * u, 90f * u, 72f * u), fill);
                JozveStampArt.drawWatercolorSphere(c, 36f * u, 50f * u, 12.5f * u, JozveStampArt.PAL_AMBER, u, fill, glint, pulse);
                JozveStampArt.drawWatercolorSphere(c, 80f * u, 42f * u, 6.5f * u, JozveStampArt.PAL_COBALT, u, fill, glint, pulse);
                return true;
            }
            if ("GALAXY".equals(sub)) {
                Path lane = new Path();
                lane.addOval(new RectF(14f * u, 28f * u, 86f * u, 72f * u), Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, lane, new RectF(14f * u, 28f * u, 86f * u, 72f * u),
                    JozveStampArt.PAL_LILAC, false, u, fill, glint, pulse);
                fill.setColor(JozveStampArt.PAL_LILAC[3]);
                fill.setStrokeWidth(2f * u);
                for (int arm = 0; arm < 2; arm++) {
                    Path spiral = new Path();
                    // Each arm has 36 points, with angle i*0.22 radians and radius i*u, and y is
                    // squashed by 0.58 to match the flattened disk. At i=35 the angle is 7.7 rad
                    // and the radius 35u, so the vertical reach is at most about 20.3u. Arm 1 is
                    // offset by π, which makes the two arms point-symmetric about the centre.
                    for (int i = 0; i < 36; i++) {
                        double fr = i * 0.22;
                        float rr = 1f * i * u;
                        float sx = 50f * u + (float) Math.cos(fr + arm * Math.PI) * rr;
                        float sy = 50f * u + (float) Math.sin(fr + arm * Math.PI) * rr * 0.58f;
                        if (i == 0) {
                            spiral.moveTo(sx, sy);
                        } else {
                            spiral.lineTo(sx, sy);
                        }
                    }
                    c.drawPath(spiral, fill);
                }
                JozveStampArt.drawSparkNode(c, 50f * u, 50f * u, 6.5f * u, u, fill, glint);
                return true;
            }
            if ("BH".equals(sub)) {
                Path disk = new Path();
                disk.addOval(new RectF(10f * u, 40f * u, 90f * u, 60f * u), Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, disk, new RectF(10f * u, 40f * u, 90f * u, 60f * u),
                    JozveStampArt.PAL_AMBER, false, u, fill, glint, pulse);
                // The jets run up from y=36 to 10 and down from 64 to 90, starting just outside
                // the 14-radius core. The core is drawn last, in the pulse color, so it covers the
                // disk's middle.
                JozveStampArt.drawFilledArrow(c, 50f * u, 36f * u, 50f * u, 10f * u, 4.5f * u, fill, glint, JozveStampArt.PAL_LILAC[3]);
                JozveStampArt.drawFilledArrow(c, 50f * u, 64f * u, 50f * u, 90f * u, 4.5f * u, fill, glint, JozveStampArt.PAL_LILAC[3]);
                glint.setShader(null);
                glint.setColor(pulse);
                c.drawCircle(50f * u, 50f * u, 14f * u, glint);
                return true;
            }
            JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 24f * u, pal, u, fill, glint, pulse);
            fill.setColor(JozveStampArt.PAL_AMBER[3]);
            fill.setStrokeWidth(2.2f * u);
            // Android measures arc angles clockwise from 3 o'clock. Sweeping 220° from -20°
            // therefore covers the lower half of the ellipse plus 20° past each side. Because it
            // is drawn after the sphere, the ring appears in front of it.
            c.drawArc(new RectF(10f * u, 40f * u, 90f * u, 62f * u), -20f, 220f, false, fill);
            return true;
        }
        // The globe radius 33 spans 17..83. The meridian oval and the equator line use that same
        // span, and the two arrows point in opposite directions at y 34 and y 66.
        JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 33f * u, pal, u, fill, glint, pulse);
        fill.setColor(0x55162642);
        c.drawOval(new RectF(32f * u, 17f * u, 68f * u, 83f * u), fill);
        c.drawLine(17f * u, 50f * u, 83f * u, 50f * u, fill);
        JozveStampArt.drawFilledArrow(c, 24f * u, 34f * u, 74f * u, 34f * u, 4f * u, fill, glint, JozveStampArt.PAL_TERRA[2]);
        JozveStampArt.drawFilledArrow(c, 74f * u, 66f * u, 24f * u, 66f * u, 4f * u, fill, glint, JozveStampArt.PAL_COBALT[3]);
        return true;
    }
    /** Draws arch, music, pyramid, matrix, cycle and colour-wheel stamps chosen by the "ENGINE:KEY[:N]" spec. */
    private static boolean drawArtMusicHum(Canvas canvas, ASpec item, int[] hum, float unit, Paint stroke,
                                           Paint fill, Paint text, int tint) {
        // The spec is split on every colon, so "ARCH:GIRIH:10" gives p = {ARCH, GIRIH, 10}.
        // String.split drops trailing empty pieces, so "ARCH:" yields p = {ARCH} and key becomes
        // the empty string, which falls through to each engine's last branch. An empty spec gives
        // p = {""} and reaches the colour wheel, while a null spec throws. Every path through the
        // switch returns true, so the result never signals an unrecognised spec.
        String[] p = item.spec.split(":");
        String eng = p[0];
        String key = p.length > 1 ? p[1] : "";
        // Matching is exact and case-sensitive; any engine name not listed, including lower-case
        // variants, draws the colour wheel in default.
        switch (eng) {
            case "ARCH":
                // Dome: two cubics meet at the apex (50,10), each pulled inward by control points
                // at x 42 and 58, over straight walls from y 54 down to 82. The RectF passed with
                // each shape is its extent on the grid, here 16..84 by 10..82.
                if ("DOME".equals(key)) {
                    Path shell = new Path();
                    shell.moveTo(16 * unit, 82 * unit);
                    shell.lineTo(16 * unit, 54 * unit);
                    shell.cubicTo(16 * unit, 26 * unit, 42 * unit, 22 * unit, 50 * unit, 10 * unit);
                    shell.cubicTo(58 * unit, 22 * unit, 84 * unit, 26 * unit, 84 * unit, 54 * unit);
                    shell.lineTo(84 * unit, 82 * unit);
                    shell.close();
                    JozveStampArt.paintWatercolorShape(canvas, shell, new RectF(16 * unit, 10 * unit, 84 * unit, 82 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // A horizontal line at y 60 and a vertical rib from just under the apex down
                    // to it are drawn over the shaded shell in a fixed translucent colour set on
                    // the shared stroke.
                    stroke.setColor(0x66162642);
                    stroke.setStrokeWidth(unit * 1f);
                    canvas.drawLine(16 * unit, 60 * unit, 84 * unit, 60 * unit, stroke);
                    canvas.drawLine(50 * unit, 14 * unit, 50 * unit, 60 * unit, stroke);
                    // The marker at (50,11) sits one unit below the apex point.
                    JozveStampArt.drawSparkNode(canvas, 50 * unit, 11 * unit, 3.2f * unit, unit, stroke, fill);
                } else if ("GIRIH".equals(key)) {
                    // The star's point count comes from the optional third spec piece, clamped to
                    // 6..12; with no third piece it is 8, and pi is also given 8 as its second
                    // argument. For "ARCH:GIRIH:20" the clamp gives 12.
                    int st = p.length > 2 ? Math.max(6, Math.min(12, pi(p[2], 8))) : 8;
                    // Star alternating between outer and inner radius
                    Path star = new Path();
                    // Vertex k lies at angle k·π/st, so st points produce 2·st vertices. For st =
                    // 8 they are 22.5 degrees apart, with even k at radius 37 and odd k at radius
                    // 19. The bounds 13..87 are 50 ± 37.
                    for (int k = 0; k < st * 2; k++) {
                        double ang = Math.PI * k / st;
                        float rad = (k % 2 == 0 ? 37 : 19) * unit;
                        float x = 50 * unit + (float) Math.cos(ang) * rad;
                        float y = 50 * unit + (float) Math.sin(ang) * rad;
                        if (k == 0) {
                            star.moveTo(x, y);
                        } else {
                            star.lineTo(x, y);
                        }
                    }
                    star.close();
                    JozveStampArt.paintWatercolorShape(canvas, star, new RectF(13 * unit, 13 * unit, 87 * unit, 87 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // A smaller st-sided figure of radius 12.5 is layered on the star's centre,
                    // always with the amber array and false for the flag the star passes as true.
                    // Its bounds 37..63 enclose 50 ± 12.5.
                    JozveStampArt.paintWatercolorShape(canvas, poly(50 * unit, 50 * unit, 12.5f * unit, st, 0f),
                            new RectF(37 * unit, 37 * unit, 63 * unit, 63 * unit),
                            JozveStampArt.PAL_AMBER, false, unit, stroke, fill, tint);
                } else if ("OGEE".equals(key)) {
                    // Outer ogee outline: straight sides from y 86 up to 56, then S-shaped cubics
                    // that meet at the apex (50,10).
                    Path ogee = new Path();
                    ogee.moveTo(16 * unit, 86 * unit);
                    ogee.lineTo(16 * unit, 56 * unit);
                    ogee.cubicTo(16 * unit, 30 * unit, 42 * unit, 34 * unit, 50 * unit, 10 * unit);
                    ogee.cubicTo(58 * unit, 34 * unit, 84 * unit, 30 * unit, 84 * unit, 56 * unit);
                    ogee.lineTo(84 * unit, 86 * unit);
                    ogee.close();
                    JozveStampArt.paintWatercolorShape(canvas, ogee, new RectF(16 * unit, 10 * unit, 84 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // The opening repeats the outline inset to x 29..71 with its apex lowered to y
                    // 25. It is painted as a flat opaque cut-out and then outlined with the stroke
                    // exactly as the outer shape call left it.
                    Path ogeeHole = new Path();
                    ogeeHole.moveTo(29 * unit, 86 * unit);
                    ogeeHole.lineTo(29 * unit, 58 * unit);
                    ogeeHole.cubicTo(29 * unit, 40 * unit, 45 * unit, 43 * unit, 50 * unit, 25 * unit);
                    ogeeHole.cubicTo(55 * unit, 43 * unit, 71 * unit, 40 * unit, 71 * unit, 58 * unit);
                    ogeeHole.lineTo(71 * unit, 86 * unit);
                    ogeeHole.close();
                    // A Paint's shader overrides its colour, so the shader is cleared first;
                    // otherwise whatever shader the shared fill carries would paint the opening
                    // instead of the flat colour. The same reset precedes every flat fill below.
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(ogeeHole, fill);
                    canvas.drawPath(ogeeHole, stroke);
                    JozveStampArt.drawSparkNode(canvas, 50 * unit, 10 * unit, 2.8f * unit, unit, stroke, fill);
                } else if ("GOTH".equals(key)) {
                    // Pointed arch from two quadratic curves meeting at (50,8); the opening below
                    // repeats it inset to x 31..69 with its apex at y 21.
                    Path gothic = new Path();
                    gothic.moveTo(19 * unit, 88 * unit);
                    gothic.lineTo(19 * unit, 50 * unit);
                    gothic.quadTo(20 * unit, 22 * unit, 50 * unit, 8 * unit);
                    gothic.quadTo(80 * unit, 22 * unit, 81 * unit, 50 * unit);
                    gothic.lineTo(81 * unit, 88 * unit);
                    gothic.close();
                    JozveStampArt.paintWatercolorShape(canvas, gothic, new RectF(19 * unit, 8 * unit, 81 * unit, 88 * unit),
                            hum, true, unit, stroke, fill, tint);
                    Path hole = new Path();
                    hole.moveTo(31 * unit, 88 * unit);
                    hole.lineTo(31 * unit, 54 * unit);
                    hole.quadTo(32 * unit, 34 * unit, 50 * unit, 21 * unit);
                    hole.quadTo(68 * unit, 34 * unit, 69 * unit, 54 * unit);
                    hole.lineTo(69 * unit, 88 * unit);
                    hole.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(hole, fill);
                    canvas.drawPath(hole, stroke);
                    // hum[3] is read directly, so the hum array must have at least four entries
                    // for this key. The line stops at y 38, just under the ring of radius 6
                    // centred at y 33, and both share this colour.
                    stroke.setColor(hum[3]);
                    stroke.setStrokeWidth(unit * 1.1f);
                    canvas.drawLine(50 * unit, 38 * unit, 50 * unit, 88 * unit, stroke);
                    canvas.drawCircle(50 * unit, 33 * unit, 6 * unit, stroke);
                    JozveStampArt.drawSparkNode(canvas, 50 * unit, 33 * unit, 2.3f * unit, unit, stroke, fill);
                } else if ("QANAT".equals(key)) {
                    // Cross-section outline: a flat left wall, a top edge sloping from (8,24)
                    // through (44,36) down to (92,72), and a flat floor at y 86.
                    Path qanat = new Path();
                    qanat.moveTo(8 * unit, 86 * unit);
                    qanat.lineTo(8 * unit, 24 * unit);
                    qanat.lineTo(44 * unit, 36 * unit);
                    qanat.lineTo(92 * unit, 72 * unit);
                    qanat.lineTo(92 * unit, 86 * unit);
                    qanat.close();
                    JozveStampArt.paintWatercolorShape(canvas, qanat, new RectF(8 * unit, 24 * unit, 92 * unit, 86 * unit),
                            JozveStampArt.PAL_AMBER, true, unit, stroke, fill, tint);
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 2f);
                    // Each shaft starts on the sloping top edge. At x 20 the segment from (8,24)
                    // to (44,36) is at y 24 + 12·12/36 = 28, at x 40 it is about 35, and at x 60
                    // the next segment gives 36 + 36·16/48 = 48. All shafts end on the channel
                    // line at y 74.
                    canvas.drawLine(20 * unit, 28 * unit, 20 * unit, 74 * unit, stroke);
                    canvas.drawLine(40 * unit, 35 * unit, 40 * unit, 74 * unit, stroke);
                    canvas.drawLine(60 * unit, 48 * unit, 60 * unit, 74 * unit, stroke);
                    stroke.setColor(JozveStampArt.PAL_SKY[2]);
                    stroke.setStrokeWidth(unit * 3.6f);
                    // The horizontal channel at y 74 runs from x 18 to 88. The arrow then runs
                    // from x 68 to the right wall at 92, and a sphere marks the foot of the first
                    // shaft at (20,74).
                    canvas.drawLine(18 * unit, 74 * unit, 88 * unit, 74 * unit, stroke);
                    JozveStampArt.drawFilledArrow(canvas, 68 * unit, 74 * unit, 92 * unit, 74 * unit, 4.5f * unit,
                            stroke, fill, JozveStampArt.PAL_SKY[2]);
                    JozveStampArt.drawWatercolorSphere(canvas, 20 * unit, 74 * unit, 4.2f * unit,
                            JozveStampArt.PAL_SKY, unit, stroke, fill, tint);
                } else if ("ROMAN".equals(key)) {
                    // The arc rectangle is 70 by 70, centred on (50,48). Starting at 180 degrees
                    // and sweeping 180 traces the upper half from (15,48), where the path already
                    // stands, over the top to (85,48).
                    Path semi = new Path();
                    semi.moveTo(15 * unit, 86 * unit);
                    semi.lineTo(15 * unit, 48 * unit);
                    semi.arcTo(new RectF(15 * unit, 13 * unit, 85 * unit, 83 * unit), 180, 180);
                    semi.lineTo(85 * unit, 86 * unit);
                    semi.close();
                    JozveStampArt.paintWatercolorShape(canvas, semi, new RectF(15 * unit, 13 * unit, 85 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // The opening uses the same construction with radius 20 about the same centre,
                    // leaving a band 15 units thick between the two arcs.
                    Path inner = new Path();
                    inner.moveTo(30 * unit, 86 * unit);
                    inner.lineTo(30 * unit, 48 * unit);
                    inner.arcTo(new RectF(30 * unit, 28 * unit, 70 * unit, 68 * unit), 180, 180);
                    inner.lineTo(70 * unit, 86 * unit);
                    inner.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(inner, fill);
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 1.6f);
                    canvas.drawPath(inner, stroke);
                    stroke.setStrokeWidth(unit * 1f);
                    stroke.setColor(0x99162642);
                    // Voussoir joints radiating from the arch centre
                    int[] ang = {-150, -120, -98, -82, -60, -30};
                    for (int i = 0; i < 6; i++) {
                        double r = Math.toRadians(ang[i]);
                        canvas.drawLine(((float) Math.cos(r) * 20 + 50) * unit,
                                ((float) Math.sin(r) * 20 + 48) * unit,
                                ((float) Math.cos(r) * 35 + 50) * unit,
                                ((float) Math.sin(r) * 35 + 48) * unit, stroke);
                    }
                    // These horizontal joints close the band at each springing line, running from
                    // the outer edge to the inner one at y 48.
                    canvas.drawLine(15 * unit, 48 * unit, 30 * unit, 48 * unit, stroke);
                    canvas.drawLine(70 * unit, 48 * unit, 85 * unit, 48 * unit, stroke);
                } else if ("HORSE".equals(key)) {
                    // Horseshoe arch: the arc oval has centre (50,47) and radii 36 and 34. It
                    // starts at 152 degrees and sweeps 236, ending at 388 = 28 degrees, so it
                    // continues past the semicircle and curls back inward on both sides. The path
                    // stands at (22,60) when arcTo is called, so a straight segment joins it to
                    // the arc start near (18,63).
                    Path hs = new Path();
                    hs.moveTo(22 * unit, 86 * unit);
                    hs.lineTo(22 * unit, 60 * unit);
                    hs.arcTo(new RectF(14 * unit, 13 * unit, 86 * unit, 81 * unit), 152, 236);
                    hs.lineTo(78 * unit, 86 * unit);
                    hs.close();
                    JozveStampArt.paintWatercolorShape(canvas, hs, new RectF(14 * unit, 13 * unit, 86 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // The opening follows the same pattern on an oval centred at (50,48) with
                    // radii 23 and 22, sweeping 248 degrees from 146 to 394 = 34.
                    Path hsIn = new Path();
                    hsIn.moveTo(34 * unit, 86 * unit);
                    hsIn.lineTo(34 * unit, 62 * unit);
                    hsIn.arcTo(new RectF(27 * unit, 26 * unit, 73 * unit, 70 * unit), 146, 248);
                    hsIn.lineTo(66 * unit, 86 * unit);
                    hsIn.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(hsIn, fill);
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 1.6f);
                    canvas.drawPath(hsIn, stroke);
                    stroke.setStrokeWidth(unit * 1.2f);
                    stroke.setColor(JozveStampArt.PAL_TERRA[2]);
                    // Ray inner ends use radii 23 by 22 about (50,48), matching the opening. Outer
                    // ends use 35 by 34 about (50,47), near the outer arch, so each ray spans the
                    // band between them. The loop follows rays.length.
                    int[] rays = {-175, -135, -90, -45, -5};
                    for (int i = 0; i < rays.length; i++) {
                        double r = Math.toRadians(rays[i]);
                        canvas.drawLine(((float) Math.cos(r) * 23 + 50) * unit,
                                ((float) Math.sin(r) * 22 + 48) * unit,
                                ((float) Math.cos(r) * 35 + 50) * unit,
                                ((float) Math.sin(r) * 34 + 47) * unit, stroke);
                    }
                } else if ("BADGIR".equals(key)) {
                    // The shape is built bottom-up: a base block from y 62 to 88, then a narrower
                    // cab from 14 to 62 on top of it. A solid dark bar at 12..16 follows,
                    // overhanging the cab by four units on each side.
                    Path stem = new Path();
                    stem.addRect(18 * unit, 62 * unit, 82 * unit, 88 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, stem, new RectF(18 * unit, 62 * unit, 82 * unit, 88 * unit),
                            JozveStampArt.PAL_TERRA, false, unit, stroke, fill, tint);
                    Path cab = new Path();
                    cab.addRect(26 * unit, 14 * unit, 74 * unit, 62 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, cab, new RectF(26 * unit, 14 * unit, 74 * unit, 62 * unit),
                            hum, true, unit, stroke, fill, tint);
                    fill.setShader(null);
                    fill.setColor(0xFF162642);
                    canvas.drawRect(22 * unit, 12 * unit, 78 * unit, 16 * unit, fill);
                    // Four vent slots 6 wide start at x = 31 + 10.5·i, that is 31, 41.5, 52 and
                    // 62.5, so the last ends at 68.5 inside the cab's 26..74 span. Each slot is
                    // filled translucent and then outlined in tint.
                    for (int i = 0; i < 4; i++) {
                        float x = (i * 10.5f + 31) * unit;
                        fill.setColor(0x55162642);
                        canvas.drawRect(x, 20 * unit, x + 6 * unit, 56 * unit, fill);
                        stroke.setColor(tint);
                        stroke.setStrokeWidth(unit * 1.1f);
                        canvas.drawRect(x, 20 * unit, x + 6 * unit, 56 * unit, stroke);
                    }
                    // One arrow points rightwards at the cab's left face at y 28, and one points
                    // down through the base from y 62 to 82.
                    stroke.setColor(JozveStampArt.PAL_SKY[2]);
                    stroke.setStrokeWidth(unit * 1.8f);
                    JozveStampArt.drawFilledArrow(canvas, 10 * unit, 28 * unit, 25 * unit, 28 * unit, 4 * unit, stroke, fill, JozveStampArt.PAL_SKY[2]);
                    JozveStampArt.drawFilledArrow(canvas, 50 * unit, 62 * unit, 50 * unit, 82 * unit, 4.5f * unit, stroke, fill, JozveStampArt.PAL_SKY[2]);
                } else if ("COLUMN".equals(key)) {
                    // The column is drawn top to bottom. The shaft covers 36..64 by 28..78, with
                    // fluting lines inset inside it. A rounded capital bar at y 16..26 carries a
                    // sphere at each end, and a base block sits at y 78..88.
                    Path sh = new Path();
                    sh.addRect(36 * unit, 28 * unit, 64 * unit, 78 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, sh, new RectF(36 * unit, 28 * unit, 64 * unit, 78 * unit),
                            hum, false, unit, stroke, fill, tint);
                    stroke.setColor(0x88162642);
                    stroke.setStrokeWidth(unit * 1f);
                    // Fluting on the shaft
                    for (float fx : new float[]{42, 47, 53, 58}) {
                        canvas.drawLine(fx * unit, 30 * unit, fx * unit, 76 * unit, stroke);
                    }
                    Path cap = new Path();
                    cap.addRoundRect(new RectF(22 * unit, 16 * unit, 78 * unit, 26 * unit), 3 * unit, 3 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, cap, new RectF(22 * unit, 16 * unit, 78 * unit, 26 * unit),
                            JozveStampArt.PAL_TERRA, false, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 26 * unit, 28 * unit, 6.5f * unit, hum, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 74 * unit, 28 * unit, 6.5f * unit, hum, unit, stroke, fill, tint);
                    Path base = new Path();
                    base.addRect(26 * unit, 78 * unit, 74 * unit, 88 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, base, new RectF(26 * unit, 78 * unit, 74 * unit, 88 * unit),
                            JozveStampArt.PAL_SLATE, false, unit, stroke, fill, tint);
                } else {
                    // Any other key, including an empty one, draws a pointed arch from quadratics
                    // meeting at (50,14). It has an inset opening whose apex is at y 27 and two
                    // teal spheres at the upper corners.
                    Path nave = new Path();
                    nave.moveTo(16 * unit, 86 * unit);
                    nave.lineTo(16 * unit, 50 * unit);
                    nave.quadTo(18 * unit, 24 * unit, 50 * unit, 14 * unit);
                    nave.quadTo(82 * unit, 24 * unit, 84 * unit, 50 * unit);
                    nave.lineTo(84 * unit, 86 * unit);
                    nave.close();
                    JozveStampArt.paintWatercolorShape(canvas, nave, new RectF(16 * unit, 14 * unit, 84 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    Path hole = new Path();
                    hole.moveTo(29 * unit, 86 * unit);
                    hole.lineTo(29 * unit, 54 * unit);
                    hole.quadTo(30 * unit, 35 * unit, 50 * unit, 27 * unit);
                    hole.quadTo(70 * unit, 35 * unit, 71 * unit, 54 * unit);
                    hole.lineTo(71 * unit, 86 * unit);
                    hole.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(hole, fill);
                    canvas.drawPath(hole, stroke);
                    int[] pulp = JozveStampArt.PAL_TEAL;
                    JozveStampArt.drawWatercolorSphere(canvas, 24 * unit, 24 * unit, 4.5f * unit, pulp, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 76 * unit, 24 * unit, 4.5f * unit, JozveStampArt.PAL_TEAL, unit, stroke, fill, tint);
                }
                // Every ARCH key, matched or not, ends here.
                return true;
            case "MUSIC":
                if ("PIANO".equals(key)) {
                    // Seven key rectangles 11 units wide start at x = 12 + 11·i, covering 12..89,
                    // and each is painted separately with its own bounds.
                    for (int i = 0; i < 7; i++) {
                        float x = (i * 11 + 12) * unit;
                        Path white = new Path();
                        white.addRoundRect(new RectF(x, 22 * unit, x + 11 * unit, 78 * unit), 2 * unit, 2 * unit, Path.Direction.CW);
                        JozveStampArt.paintWatercolorShape(canvas, white, new RectF(x, 22 * unit, x + 11 * unit, 78 * unit),
                                JozveStampArt.PAL_SLATE, false, unit, stroke, fill, tint);
                    }
                    fill.setShader(null);
                    fill.setColor(tint);
                    // White-key indices that are followed by a black key
                    int[] blackAfter = {0, 1, 3, 4, 5};
                    // A black key after white key bi spans offset + 19 to offset + 26.5, centred
                    // at 22.75 + 11·bi, just left of the boundary 23 + 11·bi between keys bi and
                    // bi + 1. Skipping indices 2 and 6 leaves the gaps after the third and seventh
                    // keys. The black keys are drawn after all white keys so they overlap them,
                    // and they stop at y 56.
                    for (int bi : blackAfter) {
                        int offset = bi * 11;
                        canvas.drawRoundRect(new RectF((offset + 19) * unit, 22 * unit, (offset + 26.5f) * unit, 56 * unit),
                                2 * unit, 2 * unit, fill);
                    }
                } else if ("C5".equals(key)) {
                    // A disc of radius 35 with an opaque centre of radius 19 drawn over it leaves
                    // a ring. Twelve dividers every π/6 cross the ring from radius 19 to 35. The
                    // inner circle and dividers use the stroke exactly as the shape call left it,
                    // because this branch sets no stroke colour or width.
                    Path cl = new Path();
                    cl.addCircle(50 * unit, 50 * unit, 35 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, cl, new RectF(15 * unit, 15 * unit, 85 * unit, 85 * unit),
                            hum, false, unit, stroke, fill, tint);
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawCircle(50 * unit, 50 * unit, 19 * unit, fill);
                    canvas.drawCircle(50 * unit, 50 * unit, 19 * unit, stroke);
                    for (int i = 0; i < 12; i++) {
                        double ang = Math.PI * i / 6;
                        canvas.drawLine(((float) Math.cos(ang) * 19 + 50) * unit,
                                ((float) Math.sin(ang) * 19 + 50) * unit,
                                ((float) Math.cos(ang) * 35 + 50) * unit,
                                ((float) Math.sin(ang) * 35 + 50) * unit, stroke);
                    }
                } else {
                    // Five-line staff with two beamed notes
                    for (int s = 0; s < 5; s++) {
                        // Staff lines sit at y 24, 36, 48, 60 and 72, 12 units apart. They are
                        // drawn before the notes so the note heads cover them.
                        float ly = (s * 12 + 24) * unit;
                        canvas.drawLine(10 * unit, ly, 90 * unit, ly, stroke);
                    }
                    JozveStampArt.drawWatercolorSphere(canvas, 34 * unit, 56 * unit, 7.5f * unit, hum, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 64 * unit, 44 * unit, 7.5f * unit, JozveStampArt.PAL_TERRA, unit, stroke, fill, tint);
                    // Stems start at each head's right edge (34 + 7 and 64 + 7), and the beam
                    // joins their tops at (41,20) and (71,14).
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 2.2f);
                    canvas.drawLine(41 * unit, 54 * unit, 41 * unit, 20 * unit, stroke);
                    canvas.drawLine(71 * unit, 42 * unit, 71 * unit, 14 * unit, stroke);
                    canvas.drawLine(41 * unit, 20 * unit, 71 * unit, 14 * unit, stroke);
                }
                return true;
            case "CYCLE":
                // The count comes from the second spec piece, clamped to 3..6, with 4 passed to pi
                // as its second argument. Spheres sit on the circle of radius 28, the first at the
                // top (angle -π/2) and the rest 2π/n apart. For n = 4 they land at (50,22),
                // (78,50), (50,78) and (22,50). Because n is at most 6, the modulo over the six
                // palettes never repeats a colour.
                int n = Math.max(3, Math.min(6, pi(key, 4)));
                stroke.setColor(0x88162642);
                canvas.drawCircle(50 * unit, 50 * unit, 28 * unit, stroke);
                int[][] spokes = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER,
                        JozveStampArt.PAL_TERRA, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
                for (int i = 0; i < n; i++) {
                    double ang = -Math.PI / 2 + i * (2 * Math.PI / n);
                    JozveStampArt.drawWatercolorSphere(canvas, ((float) Math.cos(ang) * 28 + 50) * unit,
                            ((float) Math.sin(ang) * 28 + 50) * unit, 9.8f * unit, spokes[i % spokes.length],
                            unit, stroke, fill, tint);
                }
                return true;
            case "MAT":
                // The grid is square, rows by rows, with rows clamped to 2..3. Cells span 16..84,
                // so each is 68/rows units: 34 for 2, about 22.67 for 3. The colour index is
                // (r·rows + c) mod 6, so in a 3 by 3 grid cells 6, 7 and 8 wrap to palettes 0, 1
                // and 2; for r = 2, c = 1 the index 7 becomes 1.
                int rows = Math.max(2, Math.min(3, pi(key, 2)));
                int[][] mat = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER,
                        JozveStampArt.PAL_TERRA, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_SKY};
                float cell = 68f / rows;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < rows; c++) {
                        RectF cr = new RectF((16 + c * cell) * unit, (16 + r * cell) * unit,
                                (16 + (c + 1) * cell) * unit, (16 + (r + 1) * cell) * unit);
                        Path sq = new Path();
                        sq.addRoundRect(cr, 3 * unit, 3 * unit, Path.Direction.CW);
                        JozveStampArt.paintWatercolorShape(canvas, sq, cr,
                                mat[(r * rows + c) % mat.length], false, unit, stroke, fill, tint);
                    }
                }
                return true;
            case "PYR":
                // Levels are clamped to 3..6. Tier i spans y 14 + i·70/levels to 14 +
                // (i+1)·70/levels, with half-widths i·36/levels at its top and (i+1)·36/levels at
                // its bottom. Tier 0 is therefore a triangle with apex (50,14), and the last tier
                // ends on the base 14..86 at y 84. With 4 levels, tier 1 runs from y 31.5 to 49
                // with half-widths 9 and 18.
                int levels = Math.max(3, Math.min(6, pi(key, 4)));
                int[][] tiers = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_EMERALD,
                        JozveStampArt.PAL_COBALT, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
                // Stacked trapezoids widening towards the base
                for (int i = 0; i < levels; i++) {
                    float step = 70f / levels;
                    float top = (i * step + 14) * unit;
                    float bottom = (step * (i + 1) + 14) * unit;
                    float halfStep = 36f / levels;
                    float topHalf = i * halfStep * unit;
                    float bottomHalf = (i + 1) * halfStep * unit;
                    Path tier = new Path();
                    tier.moveTo(50 * unit - topHalf, top);
                    tier.lineTo(topHalf + 50 * unit, top);
                    tier.lineTo(50 * unit + bottomHalf, bottom);
                    tier.lineTo(50 * unit - bottomHalf, bottom);
                    tier.close();
                    JozveStampArt.paintWatercolorShape(canvas, tier,
                            new RectF(50 * unit - bottomHalf, top, 50 * unit + bottomHalf, bottom),
                            tiers[i % 6], false, unit, stroke, fill, tint);
                }
                return true;
            // This branch is reached for any unknown engine, including an empty spec. On a y-down
            // canvas, arc angles run clockwise from three o'clock, so wedge i covers i·60 to i·60
            // + 60 degrees. Each wedge path starts at the centre, arcs along the 14..86 circle and
            // closes back, and all six receive the whole wheel as bounds.
            default:
                int[][] slices = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_EMERALD,
                        JozveStampArt.PAL_SKY, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_LILAC};
                RectF wheel = new RectF(14 * unit, 14 * unit, 86 * unit, 86 * unit);
                // Six 60-degree wedges around a central hub
                for (int i = 0; i < 6; i++) {
                    Path slice = new Path();
                    slice.moveTo(50 * unit, 50 * unit);
                    slice.arcTo(wheel, i * 60, 60);
                    slice.close();
                    JozveStampArt.paintWatercolorShape(canvas, slice, wheel, slices[i], false, unit, stroke, fill, tint);
                }
                // The hub sphere of radius 15 is drawn last so it covers the wedge tips at the
                // centre.
                JozveStampArt.drawWatercolorSphere(canvas, 50 * unit, 50 * unit, 15 * unit, JozveStampArt.PAL_SLATE,
                        unit, stroke, fill, tint);
                // This branch breaks instead of returning, so control reaches the common return
                // true below.
                break;
        }
        return true;
    }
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
