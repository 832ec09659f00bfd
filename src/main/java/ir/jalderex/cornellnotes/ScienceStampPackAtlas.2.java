/*
 * Draws one molecule stamp onto a Canvas from a compact text spec. drawMol splits ASpec.spec on
 * '|' and takes the first field as the layout engine. It reads the remaining fields as flags: an
 * aromatic marker, double and triple bond index lists, vertex and side atom labels, and a badge.
 * It then picks one fixed layout whose coordinates are multiples of u on a 100 by 100 square and
 * passes the painting to JozveStampArt helpers. Those helpers share the caller's Paint objects,
 * whose color and stroke width this code changes along the way. The optional badge is drawn last,
 * over every layout.
 */
package ir.jalderex.cornellnotes;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ScienceStampPackAtlas {

    /**
     * Value holder for one stamp; drawMol reads spec for the layout and label as the badge text of
     * the linear fallback layout.
     */
    static final class ASpec {
        final String engine, spec, label; final int tint;
        ASpec(String e, String s, int t, String l){engine=e;spec=s;tint=t;label=l;}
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

}
