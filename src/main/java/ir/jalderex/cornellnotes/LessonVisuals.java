/*
 * Scans one lesson's JSON transcript and attachment text for four kinds of figure: named formulas
 * from a fixed table, short numeric x/y series for plots, ordered step lists, and dated events for
 * a timeline. from walks the transcript lines in order and sends each line through the formula
 * cues, through collectPairs into PlotBuilder, through FlowBuilder, and through the date pattern.
 * It then sends attachment text through the formula cues and PlotBuilder. Each builder holds the
 * run it is collecting and moves it into the output lists when the run breaks. A review item, the
 * end of the transcript and the end of each attachment also close a run.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance is only ever filled by one call to from; the nested builders, the axis table and the
 * reference table below are private to that scan.
 */
final class LessonVisuals {
    /**
     * symbol is the unit shown in labels and kept on a Reading, and pattern is the regex
     * alternation for the unit as written in text, where an empty pattern means a bare number.
     * reading is assigned by the Axis constructor, so each Unit must be passed to exactly one
     * Axis; a second Axis would overwrite the compiled pattern.
     */
    private static final class Unit { final String symbol, pattern; Pattern reading; Unit(String s,String p){symbol=s;pattern=p;} }
    /**
     * Builds one regex per unit: a boundary, the axis words, an optional linking word or ':'/'=',
     * the number in group 1, then the unit words. For example, on "time 5 s" the Time/s pattern
     * gives group(1) "5". The lookbehind keeps "sometime 5 s" from matching at "time". The
     * lookahead makes an over-long number fail outright: with the Sample axis, "sample
     * 12345678901" has no match, because every shorter digit run is followed by another digit.
     */
    private static final class Axis { final String fa,en; final Unit[] units; Axis(String fa,String en,String pattern,Unit... units){this.fa=fa;this.en=en;this.units=units;for(Unit u:units)u.reading=Pattern.compile("(?<![\\p{L}\\p{N}])(?:"+pattern+")"+VALUE_GAP+"("+NUMBER+")"+(u.pattern.isEmpty()?"":"\\s*(?:"+u.pattern+")")+"(?![\\p{L}\\p{N}]|[.]\\d)");} }
    /**
     * start and end index the normalized line. matches compares the axis by identity and the unit
     * symbol only and ignores the value, so two readings match when they would share one plot
     * axis. label gives, for example, "Temperature (°C)", or just "Sample" when the unit symbol is
     * empty.
     */
    private static final class Reading { final Axis axis; final String unit; final BigDecimal value; final int start,end; Reading(Axis a,String u,BigDecimal v,int s,int e){axis=a;unit=u;value=v;start=s;end=e;} boolean matches(Reading r){return axis==r.axis&&unit.equals(r.unit);} String label(boolean english){return(english?axis.en:axis.fa)+(unit.isEmpty()?"":" ("+unit+")");} }
    /**
     * x is the earlier reading in the text and y the later one. matches needs both sides to agree
     * on axis and unit, which is how PlotBuilder tells whether a new pair continues the current
     * series.
     */
    private static final class Pair { final Reading x,y; Pair(Reading x,Reading y){this.x=x;this.y=y;} boolean matches(Pair p){return x.matches(p.x)&&y.matches(p.y);} }
    /**
     * One row of the fixed formula table: the titles and details in both languages, the equation
     * text, the cue pattern and an optional sketch.
     */
    private static final class Reference {
        /**
         * trigger is run against normalized text, so the cues are written in lower case with an
         * ASCII apostrophe. sketch is null when the shorter constructor is used.
         */
        final String fa,en,equation,faDetails,enDetails; final Pattern trigger; final ReferenceSketch sketch;
        Reference(String fa,String en,String equation,String fd,String ed,String cues){this(fa,en,equation,fd,ed,cues,null);}
        /**
         * The cue alternation is wrapped in letter/digit boundaries, so a cue that is part of a
         * longer word does not fire. Because normalize turns ’ into ', the text "Ohm’s law"
         * reaches the cue "ohm(?:'s|s)?\s+law" as "ohm's law" and matches.
         */
        Reference(String fa,String en,String equation,String fd,String ed,String cues,ReferenceSketch sketch){this.sketch=sketch;this.fa=fa;this.en=en;this.equation=equation;faDetails=fd;enDetails=ed;trigger=Pattern.compile("(?<![\\p{L}\\p{N}])(?:"+cues+")(?![\\p{L}\\p{N}])");}
    }

    /**
     * A found formula: a view over one shared Reference plus the time at which it was first found.
     */
    static final class Formula {
        /**
         * start is the transcript time of the first mention, or an attachment's audioStart when
         * the first hit is in an attachment. It is -1 when the JSON gave no time.
         */
        private final Reference reference; final double start; Formula(Reference r,double start){reference=r;this.start=start;}
        /**
         * The title and details choose the Persian or the English field of the Reference; the
         * equation and the sketch have one form for both languages.
         */
        String title(boolean english){return english?reference.en:reference.fa;}
        String details(boolean english){return english?reference.enDetails:reference.faDetails;}
        String equation(){return reference.equation;} ReferenceSketch sketch(){return reference.sketch;}
        /**
         * Keys on the English title, so each case label must equal a title in REFERENCES character
         * for character, including the typographic apostrophe and the en dash. Any title that
         * differs falls through to the empty string.
         */
        String sourceUrl(){switch(reference.en){
            case "Ohm\u2019s law":return "https://openstax.org/books/university-physics-volume-2/pages/9-4-ohms-law";
            case "Beer\u2013Lambert law":return "https://doi.usp.org/USPNF/USPNF_M6960_02_01.html";
            case "Arrhenius equation":return "https://openstax.org/books/chemistry-2e/pages/12-5-collision-theory";
            case "Dilution equation":return "https://openstax.org/books/chemistry-2e/pages/3-3-molarity";
            case "Retention factor":return "https://goldbook.iupac.org/terms/view/R05359.html";
            case "Newton\u2019s second law":return "https://openstax.org/books/university-physics-volume-1/pages/5-3-newtons-second-law";
            case "Ideal gas law":return "https://openstax.org/books/chemistry-2e/pages/9-2-relating-pressure-volume-amount-and-temperature-the-ideal-gas-law";
            case "Boyle\u2019s law":return "https://openstax.org/books/chemistry-2e/pages/9-2-relating-pressure-volume-amount-and-temperature-the-ideal-gas-law";
            case "Density formula":return "https://openstax.org/books/chemistry-2e/pages/1-4-measurements";
            case "Pythagorean theorem":return "https://openstax.org/books/prealgebra-2e/pages/9-3-use-properties-of-angles-triangles-and-the-pythagorean-theorem";
            case "Quadratic formula":return "https://openstax.org/books/precalculus-2e/pages/3-2-quadratic-functions";
            case "Hooke\u2019s law":return "https://openstax.org/books/university-physics-volume-1/pages/5-6-common-forces";
            case "Translational kinetic energy":return "https://openstax.org/books/university-physics-volume-1/pages/7-2-kinetic-energy";
            case "Conservation of linear momentum":return "https://openstax.org/books/university-physics-volume-1/pages/9-3-conservation-of-linear-momentum";
            case "Snell\u2019s law":return "https://openstax.org/books/university-physics-volume-3/pages/1-3-refraction";
            case "Coulomb\u2019s law":return "https://openstax.org/books/university-physics-volume-2/pages/5-3-coulombs-law";
            case "Wave speed equation":return "https://openstax.org/books/university-physics-volume-1/pages/16-1-traveling-waves";
            case "Henderson\u2013Hasselbalch equation":return "https://openstax.org/books/chemistry-2e/pages/14-6-buffers";
            case "Specific heat equation":return "https://openstax.org/books/university-physics-volume-2/pages/1-4-heat-transfer-specific-heat-and-calorimetry";
            case "Photon energy equation":return "https://openstax.org/books/university-physics-volume-3/pages/6-2-photoelectric-effect";
            case "Work by a constant force":return "https://openstax.org/books/university-physics-volume-1/pages/7-1-work";
            case "Capacitance equation":return "https://openstax.org/books/university-physics-volume-2/pages/8-1-capacitors-and-capacitance";
            case "pH definition":return "https://openstax.org/books/chemistry-2e/pages/14-2-ph-and-poh";
            case "Population standard deviation":return "https://openstax.org/books/introductory-statistics-2e/pages/2-7-measures-of-the-spread-of-the-data";
        } return ""; }
        /**
         * Two titles get their own label and every other title gets the default one, so a
         * non-empty label does not show that sourceUrl has an address.
         */
        String sourceLabel(){return reference.en.equals("Retention factor")?"IUPAC Gold Book":reference.en.equals("Beer\u2013Lambert law")?"USP\u2013NF":"OpenStax";}
        /**
         * Returns an empty string whenever LessonEvidence.clock gives no text for start. Otherwise
         * it prefixes the clock text with a localized "mentioned in audio" phrase.
         */
        String mention(boolean english){String t=LessonEvidence.clock(start,english);return t.isEmpty()?"":(english?"Name mentioned in audio \u00b7 ":"\u0630\u06a9\u0631 \u0646\u0627\u0645 \u062f\u0631 \u0635\u062f\u0627 \u00b7 ")+t;}
    }

    /**
     * year is the four-digit text captured by DATE and kept as a string, description is the raw
     * transcript line, and start is that line's time.
     */
    static final class Event { final String year; final String description; final double start; Event(String year,String description,double start){this.year=year;this.description=description;this.start=start;} }
    /**
     * x and y keep the exact decimal values parsed from the text. The source excerpt is stored
     * after passing through LessonText.cleanSentence with the argument 96.
     */
    static final class Point { final BigDecimal x,y; final double start; final String source; Point(BigDecimal x,BigDecimal y,double start,String source){this.x=x;this.y=y;this.start=start;this.source=compactExcerpt(source);} private static String compactExcerpt(String source){return LessonText.cleanSentence(source,96);} }

    /**
     * A finished series, made only by PlotBuilder.finish once it has at least three distinct x
     * values and no conflicts.
     */
    static final class Plot {
        /**
         * The pair that opened the series; every later point matched it, so its axes and units
         * label the whole plot.
         */
        private final Pair axes;
        /**
         * Ordered by ascending x, because the points are copied from a TreeMap keyed by x.
         */
        final List<Point> points=new ArrayList<>();
        /**
         * The time of the line whose pair opened the series.
         */
        final double start;
        /**
         * The values are copied here because PlotBuilder.finish clears its map straight after this
         * constructor returns; keeping the map itself would leave the plot empty.
         */
        Plot(Pair axes,Map<BigDecimal,Point> values,double start){this.axes=axes;this.start=start;points.addAll(values.values());}
        String xLabel(boolean english){return axes.x.label(english);} String yLabel(boolean english){return axes.y.label(english);}
        /**
         * True only when the x axis is Sample and there are at most ten points.
         */
        boolean columns(){return "Sample".equals(axes.x.axis.en)&&points.size()<=10;}
        /**
         * The header quotes both English labels and doubles any inner quote, and the rows are
         * unquoted plain decimals plus the point time. For example, Time (s) against Temperature
         * (°C) gives the header "Time (s)","Temperature (°C)",source_seconds and a row such as
         * 5,20,12.5.
         */
        String csv(){StringBuilder b=new StringBuilder("\"").append(xLabel(true).replace("\"","\"\"")).append("\",\"").append(yLabel(true).replace("\"","\"\"")).append("\",source_seconds\n");for(Point p:points)b.append(p.x.toPlainString()).append(',').append(p.y.toPlainString()).append(',').append(p.start).append('\n');return b.toString();}
    }

    /**
     * Both lists are copied, so FlowBuilder can clear its own lists after building. The
     * two-argument constructor gives every step the flow's start time.
     */
    static final class Flow { final List<String> steps; final List<Double> times; final double start; Flow(List<String> steps,double start){this(steps,Collections.nCopies(steps.size(),start),start);} Flow(List<String> steps,List<Double> times,double start){this.steps=new ArrayList<>(steps);this.times=new ArrayList<>(times);this.start=start;} }
    /**
     * Filled only by from, which limits plots to 3, flows to 4, timeline events to 12 and formulas
     * to one per table row.
     */
    final List<Formula> formulas=new ArrayList<>(); final List<Plot> plots=new ArrayList<>(); final List<Flow> flows=new ArrayList<>(); final List<Event> timeline=new ArrayList<>();
    private LessonVisuals(){}

    /**
     * Returns an empty result when the lesson has neither array. reported is indexed like
     * REFERENCES and marks rows already found, so each formula is added at most once across the
     * transcript and the attachments, and a transcript mention takes priority.
     */
    static LessonVisuals from(JSONObject lesson,boolean english){LessonVisuals out=new LessonVisuals();JSONArray transcript=lesson.optJSONArray("transcript"),attachments=lesson.optJSONArray("attachments");if(transcript==null&&attachments==null)return out;PlotBuilder builder=new PlotBuilder();FlowBuilder flowBuilder=new FlowBuilder(english);boolean[] reported=new boolean[REFERENCES.length];
        // A null item or an item marked review closes both runs and clears previousText, so no
        // plot, flow or joined lookup spans it. In the reference scan, a hit that starts inside
        // the previous text is credited to the previous line's time. For example, with previous
        // text "we use ohm's" (12 chars) and current text "law here", the match starts at 7, which
        // is less than 12, so previousStart is used. A missing start is -1.
        if(transcript!=null){double previousStart=-1;String previousText="";for(int i=0;i<transcript.length();i++){JSONObject item=transcript.optJSONObject(i);if(item==null||item.optBoolean("review")){builder.finish(out.plots);flowBuilder.finish(out.flows);previousText="";continue;}String raw=item.optString("text").trim(),sourceText=normalize(raw);double start=item.optDouble("start",-1);
            // The previous line is joined in so that a name split across two lines is still found.
            String lookup=previousText+" "+sourceText;for(int r=0;r<REFERENCES.length;r++){Reference ref=REFERENCES[r];if(!reported[r]){Matcher match=ref.trigger.matcher(lookup);if(match.find()){reported[r]=true;double sourceStart=match.start()<previousText.length()?previousStart:start;out.formulas.add(new Formula(ref,sourceStart));}}}
            // Pairs and steps come from every line. A line becomes a timeline event only when
            // LessonEvidence.validTime accepts its start, the raw text is at most 260 chars, fewer
            // than 12 events exist, and DATE finds exactly one year; a second find means the line
            // is skipped. previousStart and previousText are updated last so the next line can be
            // joined to this one.
            builder.add(collectPairs(sourceText),start,raw,out.plots);flowBuilder.add(raw,start,out.flows);Matcher dated=DATE.matcher(sourceText);if(LessonEvidence.validTime(start)&&raw.length()<=260&&out.timeline.size()<12&&dated.find()){String year=dated.group(1);if(!dated.find())out.timeline.add(new Event(year,raw,start));}previousStart=start;previousText=sourceText;}}
        // Closes the last transcript runs so that they count, and so that attachment lines never
        // extend a transcript plot.
        builder.finish(out.plots);flowBuilder.finish(out.flows);
        // An item is skipped when it is null, when it is OCR text not marked reviewed, or when its
        // text is empty. Formula cues are run on the whole normalized attachment text, without
        // line joining, and a hit takes the attachment's audioStart (-1 if absent).
        if(attachments!=null)for(int i=0;i<attachments.length();i++){JSONObject item=attachments.optJSONObject(i);if(item==null||("ocr".equals(item.optString("textSource"))&&!item.optBoolean("textReviewed")))continue;String text=item.optString("text").trim();if(text.isEmpty())continue;double audioStart=item.optDouble("audioStart",-1);String title=LessonAttachment.label(item,english),normalized=normalize(text);for(int r=0;r<REFERENCES.length;r++)if(!reported[r]&&REFERENCES[r].trigger.matcher(normalized).find()){reported[r]=true;out.formulas.add(new Formula(REFERENCES[r],audioStart));}
            // Each non-empty line feeds the plot builder separately, with the attachment label
            // prefixed to the excerpt. finish runs after every attachment, so a series never
            // crosses from one attachment into the next.
            for(String line:text.split("\\r?\\n")){String value=line.trim();if(!value.isEmpty())builder.add(collectPairs(normalize(value)),audioStart,title+" \u00b7 "+value,out.plots);}builder.finish(out.plots);}
        // A timeline is kept only when it has at least two different years. Several events that
        // all share one year are dropped together.
        if(out.timeline.stream().map(e->e.year).distinct().count()<2)out.timeline.clear();return out;}

    /**
     * True when the scan found nothing of any of the four kinds.
     */
    boolean isEmpty(){return formulas.isEmpty()&&plots.isEmpty()&&flows.isEmpty()&&timeline.isEmpty();}
    static String heading(boolean english){return english?"Formulas and figures":"\u0641\u0631\u0645\u0648\u0644 \u0647\u0627 \u0648 \u0634\u06a9\u0644 \u0647\u0627\u06cc \u062c\u0644\u0633\u0647";}
    /**
     * The localized "listen" label is shown only when LessonEvidence.clock can render start,
     * matching the rule used by Formula.mention.
     */
    static String source(double start,boolean english){return LessonEvidence.clock(start,english).isEmpty()?"":(english?"Listen to source":"\u0634\u0646\u06cc\u062f\u0646 \u0645\u0646\u0628\u0639");}

    // Lower-cases and maps Persian/Arabic digits and letter variants to one form; diacritics are dropped.
    private static String normalize(String input){StringBuilder b=new StringBuilder();for(char ch:input.toLowerCase(Locale.ROOT).toCharArray()){if(ch>='\u06f0'&&ch<='\u06f9')b.append((char)(ch-'\u06f0'+'0'));else if(ch>='\u0660'&&ch<='\u0669')b.append((char)(ch-'\u0660'+'0'));else if(ch=='\u0643')b.append('\u06a9');else if(ch=='\u064a'||ch=='\u0649')b.append('\u06cc');else if(ch=='\u066b')b.append('.');else if((ch>='\u064b'&&ch<='\u065f')||ch=='\u0670')continue;else if(ch=='\u2212')b.append('-');else if(ch=='\u2019')b.append('\'');else if(ch=='\u200c')b.append(' ');else b.append(ch);}return b.toString();}
    /**
     * Collects every unit reading, sorts them by position and pairs them two by two. Any rule
     * broken anywhere voids the whole line: an odd count, both members on the same axis,
     * overlapping readings, a gap over 44 chars, or a gap containing a sentence mark, a digit, or
     * one of the range words. For example, "time 5 s temperature 20 °c" gives readings at 0–8 and
     * 9–26 with a one-space gap, so it yields Time(s)=5 → Temperature(°C)=20. A sorted run of
     * three readings gives no pairs.
     */
    private static List<Pair> collectPairs(String text){ArrayList<Reading> readings=new ArrayList<>();for(Axis axis:AXES)for(Unit unit:axis.units){Matcher matcher=unit.reading.matcher(text);while(matcher.find())readings.add(new Reading(axis,unit.symbol,new BigDecimal(matcher.group(1)),matcher.start(),matcher.end()));}readings.sort(Comparator.comparingInt(reading->reading.start));ArrayList<Pair> pairs=new ArrayList<>();if(readings.size()%2!=0)return pairs;for(int index=0;index+1<readings.size();index+=2){Reading x=readings.get(index),y=readings.get(index+1);if(x.axis==y.axis||x.end>y.start||y.start-x.end>44)return new ArrayList<>();String between=text.substring(x.end,y.start);if(between.matches("(?s).*[:;\u061b.!?\u061f\\d].*")||between.matches(".*(?:\\bto\\b|\\b\u062a\u0627\\b).*"))return new ArrayList<>();pairs.add(new Pair(x,y));}return pairs;}

    /**
     * MAX_POINTS caps the distinct x values in one series, MAX_PLOTS caps the plots per lesson,
     * and MAX_STEPS is the largest flow that is kept.
     */
    private static Unit unit(String symbol,String pattern){return new Unit(symbol,pattern);} private static final int MAX_POINTS=24,MAX_PLOTS=3,MAX_STEPS=6;
    /**
     * Holds the series being collected: the opening pair, its time, whether it has become
     * ambiguous, and the points keyed by x. BigDecimal.compareTo orders the TreeMap, so 1.0 and
     * 1.00 count as the same x.
     */
    private static final class PlotBuilder { private Pair axes;private double start;private boolean ambiguous;private final Map<BigDecimal,Point> values=new TreeMap<>();
        /**
         * A line with no pairs ends the series, and a pair on other axes or units closes it and
         * opens a new one. A repeated x with a different y, or a 25th distinct x, makes the series
         * ambiguous, and finish will then discard it. A repeated x with the same y is ignored and
         * keeps the first time and source. For example, x=5 with y=20 followed by x=5 with y=21
         * marks the series ambiguous.
         */
        void add(List<Pair> readings,double time,String source,List<Plot> out){if(readings.isEmpty())finish(out);for(Pair p:readings){if(axes!=null&&!p.matches(axes))finish(out);if(axes==null){axes=p;start=time;}Point old=values.get(p.x.value);if(old!=null&&old.y.compareTo(p.y.value)!=0)ambiguous=true;if(values.size()>=MAX_POINTS&&old==null)ambiguous=true;if(!ambiguous&&old==null)values.put(p.x.value,new Point(p.x.value,p.y.value,time,source));}}
        /**
         * Keeps the series only when fewer than three plots exist, it is not ambiguous, and it has
         * at least three points. It then always resets, so it is safe to call when nothing is
         * being collected. start is not cleared, because the next opening pair overwrites it.
         */
        void finish(List<Plot> out){if(out.size()<MAX_PLOTS&&!ambiguous&&values.size()>=3)out.add(new Plot(axes,values,start));values.clear();axes=null;ambiguous=false;}}
    /**
     * Holds the flow being collected: its start time, the steps with their times, and tooLong,
     * which marks a flow that has passed MAX_STEPS. english fixes which marker language is
     * accepted.
     */
    private static final class FlowBuilder { double start;boolean tooLong;final List<String> steps=new ArrayList<>();final List<Double> times=new ArrayList<>();final boolean english;
        FlowBuilder(boolean english){this.english=english;}
        /**
         * Matches on a copy where ZWNJ becomes a space. That replacement keeps every index, so the
         * match positions also slice the original source. Each marker owns the text up to the next
         * marker, and the last one owns the rest of the line. A line with no marker ends the flow.
         * For example, "First, heat the beaker. Then add the acid slowly." gives the steps "heat
         * the beaker" under "first" and "add the acid slowly" under "then".
         */
        void add(String source,double time,List<Flow> out){String value=source.replace('\u200c',' ');Matcher match=STEP.matcher(value);int last=0;String marker=null;while(match.find()){if(marker!=null)append(marker,source.substring(last,match.start()),time,out);marker=match.group(1).toLowerCase(Locale.ROOT);last=match.end();}if(marker==null)finish(out);else append(marker,source.substring(last),time,out);}
        /**
         * A marker in the other language ends the flow. Trailing punctuation and spaces are
         * trimmed from the step. A first-step marker closes any open flow and opens a new one at
         * this time, while a later marker with no open flow is ignored. A step shorter than 6 or
         * longer than 145 chars, or one that OnDevicePipeline.isProse rejects, ends the flow. A
         * seventh step sets tooLong, and finish then drops the whole flow.
         */
        void append(String marker,String body,double time,List<Flow> out){if(ENGLISH_SEQUENCE.matcher(marker).matches()!=english){finish(out);return;}String step=body.replaceFirst("[.!\u061f?\u061b;\u060c,\\s]+$","").trim();if(FIRST_STEP.matcher(marker).matches()){finish(out);start=time;}else if(steps.isEmpty())return;if(step.length()<6||step.length()>145||!OnDevicePipeline.isProse(step,english)){finish(out);return;}if(steps.size()==MAX_STEPS)tooLong=true;if(!tooLong){steps.add(step);times.add(time);}}
        /**
         * Keeps a flow only when it is not too long, has at least two steps, and fewer than four
         * flows exist. It then resets for the next flow.
         */
        void finish(List<Flow> out){if(!tooLong&&steps.size()>=2&&out.size()<4)out.add(new Flow(steps,times,start));steps.clear();times.clear();tooLong=false;}}

    /**
     * DATE captures a year from 1000 to 2999 after one of the lead-in words. STEP finds a marker
     * at the start of the line, after punctuation or a newline, or after a conjunction, and the
     * marker must be followed by a space or a comma. ENGLISH_SEQUENCE tells English markers from
     * Persian ones, and FIRST_STEP lists the markers that open a flow. NUMBER allows a sign, 1–9
     * integer digits and up to 7 decimals, which BigDecimal parses directly, for example "-12.5".
     * VALUE_GAP allows forms such as "voltage = 3 v" or "voltage is 3 v". Both strings are
     * compile-time constants, so the Axis constructors can use them whatever the field order.
     */
    private static final Pattern DATE=Pattern.compile("(?i)(?:\u062f\u0631\\s+\u0633\u0627\u0644|\u0633\u0627\u0644|in the year|in)\\s+([1-2][0-9]{3})(?![0-9])");private static final Pattern STEP=Pattern.compile("(?:^|[.!\u061f?\u061b;\u060c,\\n]|(?:\\b(?:and|\u0648)\\s+))\\s*(\u0627\u0628\u062a\u062f\u0627|\u0646\u062e\u0633\u062a|\u0627\u0648\u0644|\u0633\u067e\u0633|\u0628\u0639\u062f\u0634|\u0628\u0639\u062f|\u062f\u0631 \u067e\u0627\u06cc\u0627\u0646|\u062f\u0631 \u0646\u0647\u0627\u06cc\u062a|first|then|next|finally)(?:\\s+|[\u060c,]\\s*)",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);private static final Pattern ENGLISH_SEQUENCE=Pattern.compile("^(first|then|next|finally)$"),FIRST_STEP=Pattern.compile("^(\u0627\u0628\u062a\u062f\u0627|\u0646\u062e\u0633\u062a|\u0627\u0648\u0644|first)$");private static final String NUMBER="[-+]?\\d{1,9}(?:[.]\\d{1,7})?",VALUE_GAP="\\s*(?:(?:is|was|equals|\u0628\u0631\u0627\u0628\u0631\\s+\u0628\u0627|\u0628\u0631\u0627\u0628\u0631|\u062d\u062f\u0648\u062f|\u062a\u0642\u0631\u06cc\u0628\u0627)\\s+|[:=]\\s*)?";
    /**
     * Each axis gives its Persian and English names, the alternation of words that introduce a
     * value, and its units. Sample and Absorbance use one empty unit, so they read bare numbers
     * and label without units. The English name "Sample" is what Plot.columns checks, so renaming
     * that axis changes how its plots are classed.
     */
    private static final Axis[] AXES={
            new Axis("\u0646\u0645\u0648\u0646\u0647","Sample","\u0634\u0645\u0627\u0631\u0647 \u0646\u0645\u0648\u0646\u0647|\u0646\u0645\u0648\u0646\u0647|sample(?: number)?",unit("","")),
            new Axis("\u0632\u0645\u0627\u0646","Time","\u0632\u0645\u0627\u0646|time",unit("s","\u062b\u0627\u0646\u06cc\u0647|seconds?|sec|s"),unit("min","\u062f\u0642\u06cc\u0642\u0647|minutes?|min")),
            new Axis("\u062f\u0645\u0627","Temperature","\u062f\u0645\u0627\u06cc|\u062f\u0645\u0627|temperature",unit("\u00b0C","\u062f\u0631\u062c\u0647\\s*(?:\u06cc\\s*)?(?:\u0633\u0627\u0646\u062a\u06cc\\s*\u06af\u0631\u0627\u062f|\u0633\u0644\u0633\u06cc\u0648\u0633)|\u00b0\\s*c|degrees?\\s+celsius|celsius"),unit("K","\u06a9\u0644\u0648\u06cc\u0646|kelvin|k")),
            new Axis("\u0648\u0644\u062a\u0627\u0698","Voltage","\u0648\u0644\u062a\u0627\u0698|\u0627\u062e\u062a\u0644\u0627\u0641 \u067e\u062a\u0627\u0646\u0633\u06cc\u0644|voltage",unit("V","\u0648\u0644\u062a|volts?|v")),
            new Axis("\u062c\u0631\u06cc\u0627\u0646","Current","\u0634\u062f\u062a \u062c\u0631\u06cc\u0627\u0646|\u062c\u0631\u06cc\u0627\u0646|current",unit("mA","\u0645\u06cc\u0644\u06cc\\s*\u0622\u0645\u067e\u0631|milliamps?|ma"),unit("A","\u0622\u0645\u067e\u0631|amperes?|amps?|a")),
            new Axis("\u063a\u0644\u0638\u062a","Concentration","\u063a\u0644\u0638\u062a|concentration",unit("mol/L","\u0645\u0648\u0644\\s*(?:\u0628\u0631|\u062f\u0631)\\s*\u0644\u06cc\u062a\u0631|mol\\s*/\\s*l|\u0645\u0648\u0644\u0627\u0631|molar|m")),
            new Axis("\u062c\u0630\u0628 \u0646\u0648\u0631\u06cc","Absorbance","\u062c\u0630\u0628 \u0646\u0648\u0631\u06cc|\u062c\u0630\u0628|absorbance",unit("","")),
            new Axis("\u0641\u0634\u0627\u0631","Pressure","\u0641\u0634\u0627\u0631|pressure",unit("kPa","\u06a9\u06cc\u0644\u0648\\s*\u067e\u0627\u0633\u06a9\u0627\u0644|kilopascals?|kpa"),unit("Pa","\u067e\u0627\u0633\u06a9\u0627\u0644|pascals?|pa"),unit("bar","\u0628\u0627\u0631|bar")),
            new Axis("\u062d\u062c\u0645","Volume","\u062d\u062c\u0645|volume",unit("mL","\u0645\u06cc\u0644\u06cc\\s*\u0644\u06cc\u062a\u0631|milliliters?|millilitres?|ml"),unit("L","\u0644\u06cc\u062a\u0631|liters?|litres?|l")),
            new Axis("\u0641\u0627\u0635\u0644\u0647","Distance","\u0645\u0648\u0642\u0639\u06cc\u062a|\u0641\u0627\u0635\u0644\u0647|position|distance",unit("cm","\u0633\u0627\u0646\u062a\u06cc\\s*\u0645\u062a\u0631|centimeters?|centimetres?|cm"),unit("mm","\u0645\u06cc\u0644\u06cc\\s*\u0645\u062a\u0631|millimeters?|millimetres?|mm"),unit("m","\u0645\u062a\u0631|meters?|metres?|m"))};
    /**
     * Each row's index is its slot in the reported flags, and when one line names several formulas
     * they are added in table order. A row's English title is also the key used by sourceUrl and
     * sourceLabel, so editing a title means editing those switches too.
     */
    private static final Reference[] REFERENCES={
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u0627\u0647\u0645","Ohm\u2019s law","V = I \u00b7 R",
                    "V \u0648\u0644\u062a\u0627\u0698 (V)\u060c I \u062c\u0631\u06cc\u0627\u0646 (A) \u0648 R \u0645\u0642\u0627\u0648\u0645\u062a (\u03a9) \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0631\u0633\u0627\u0646\u0627\u06cc \u0627\u0647\u0645\u06cc \u062f\u0631 \u0634\u0631\u0627\u06cc\u0637 \u062b\u0627\u0628\u062a.",
                    "V is voltage (V), I current (A), and R resistance (\u03a9). Applies to an ohmic conductor under fixed conditions.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+(?:\u0627\u0647\u0645|\u0627\u0648\u0645)|ohm(?:'s|s)?\\s+law",ReferenceSketch.OHMIC_CIRCUIT),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u0628\u06cc\u0631\u2013\u0644\u0627\u0645\u0628\u0631\u062a","Beer\u2013Lambert law","A = \u03b5 \u00b7 \u2113 \u00b7 c",
                    "A \u062c\u0630\u0628 \u0628\u06cc \u0628\u064f\u0639\u062f\u060c \u03b5 \u0636\u0631\u06cc\u0628 \u062c\u0630\u0628 \u0645\u0648\u0644\u06cc (L\u00b7mol\u207b\u00b9\u00b7cm\u207b\u00b9)\u060c \u2113 \u0637\u0648\u0644 \u0645\u0633\u06cc\u0631 (cm) \u0648 c \u063a\u0644\u0638\u062a (mol/L) \u0627\u0633\u062a. \u0631\u0627\u0628\u0637\u0647 \u062f\u0631 \u0628\u0627\u0632\u0647\u0654 \u062e\u0637\u06cc \u06a9\u0627\u0631\u0628\u0631\u062f \u062f\u0627\u0631\u062f.",
                    "A is dimensionless absorbance, \u03b5 molar absorptivity (L\u00b7mol\u207b\u00b9\u00b7cm\u207b\u00b9), \u2113 path length (cm), and c concentration (mol/L). Applies in the linear range.",
                    "(?:\u0642\u0627\u0646\u0648\u0646|\u0631\u0627\u0628\u0637\u0647|\u0645\u0639\u0627\u062f\u0644\u0647)\\s+(?:\u0628\u06cc\u0631|\u0628\u06cc\u0631\u0632|\u0628\u06cc\u06cc\u0631|\u0628\u0626\u0631)\\s*[-\u2013\u2014 ]\\s*\u0644\u0627\u0645\u0628\u0631\u062a|beer(?:'s)?[-\u2013\u2014 ]+lambert",ReferenceSketch.LIGHT_PATH),
            new Reference("\u0645\u0639\u0627\u062f\u0644\u0647\u0654 \u0622\u0631\u0646\u06cc\u0648\u0633","Arrhenius equation","k = A \u00b7 exp(\u2212E\u2090 / (R \u00b7 T))",
                    "k \u062b\u0627\u0628\u062a \u0633\u0631\u0639\u062a \u0648 A \u0639\u0627\u0645\u0644 \u067e\u06cc\u0634 \u0646\u0645\u0627\u06cc\u06cc \u0628\u0627 \u0648\u0627\u062d\u062f \u0648\u0627\u0628\u0633\u062a\u0647 \u0628\u0647 \u0645\u0631\u062a\u0628\u0647\u0654 \u0648\u0627\u06a9\u0646\u0634 \u0627\u0646\u062f\u061b E\u2090 \u0627\u0646\u0631\u0698\u06cc \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u06cc (J/mol)\u060c R \u062b\u0627\u0628\u062a \u06af\u0627\u0632\u0647\u0627 \u0648 T \u062f\u0645\u0627\u06cc \u0645\u0637\u0644\u0642 (K) \u0627\u0633\u062a.",
                    "k is the rate constant and A the pre-exponential factor, both with units set by reaction order; E\u2090 is activation energy (J/mol), R the gas constant, and T absolute temperature (K).",
                    "(?:\u0645\u0639\u0627\u062f\u0644\u0647|\u0631\u0627\u0628\u0637\u0647|\u0641\u0631\u0645\u0648\u0644)(?:\u0654| \u06cc| \u06cc)?\\s+[\u0627\u0622]\u0631\u0646\u06cc\u0648\u0633|arrhenius\\s+equation"),
            new Reference("\u0631\u0627\u0628\u0637\u0647\u0654 \u0631\u0642\u06cc\u0642 \u0633\u0627\u0632\u06cc","Dilution equation","C\u2081 \u00b7 V\u2081 = C\u2082 \u00b7 V\u2082",
                    "C \u063a\u0644\u0638\u062a (mol/L) \u0648 V \u062d\u062c\u0645 \u0627\u0633\u062a\u061b \u0648\u0627\u062d\u062f \u062d\u062c\u0645 \u062f\u0648 \u0633\u0648\u06cc \u0631\u0627\u0628\u0637\u0647 \u06cc\u06a9\u0633\u0627\u0646 \u0628\u0627\u0634\u062f. \u0647\u0646\u06af\u0627\u0645 \u0631\u0642\u06cc\u0642 \u0633\u0627\u0632\u06cc\u060c \u0645\u0642\u062f\u0627\u0631 \u0645\u0627\u062f\u0647\u0654 \u062d\u0644 \u0634\u062f\u0647 \u062b\u0627\u0628\u062a \u0645\u06cc \u0645\u0627\u0646\u062f.",
                    "C is concentration (mol/L) and V is volume; use the same volume unit on both sides. The amount of solute is conserved during dilution.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647|\u0645\u0639\u0627\u062f\u0644\u0647|\u0642\u0627\u0646\u0648\u0646)(?:\u0654| \u06cc)?\\s+\u0631\u0642\u06cc\u0642\\s*\u0633\u0627\u0632\u06cc|dilution\\s+(?:equation|formula)"),
            new Reference("\u0636\u0631\u06cc\u0628 \u0628\u0627\u0632\u062f\u0627\u0631\u06cc","Retention factor","k = (t\u1d63 \u2212 t\u2098) / t\u2098",
                    "\u062f\u0631 \u06a9\u0631\u0648\u0645\u0627\u062a\u0648\u06af\u0631\u0627\u0641\u06cc\u060c t\u1d63 \u0632\u0645\u0627\u0646 \u0628\u0627\u0632\u062f\u0627\u0631\u06cc \u0648 t\u2098 \u0632\u0645\u0627\u0646 \u0639\u0628\u0648\u0631 \u062c\u0632\u0621 \u0628\u0627\u0632\u062f\u0627\u0634\u062a\u0647 \u0646\u0634\u062f\u0647 \u0628\u0627 \u0648\u0627\u062d\u062f \u0632\u0645\u0627\u0646\u06cc \u06cc\u06a9\u0633\u0627\u0646 \u0627\u0646\u062f\u061b k \u0628\u06cc \u0628\u064f\u0639\u062f \u0627\u0633\u062a.",
                    "In chromatography, t\u1d63 is retention time and t\u2098 the hold-up time, in the same time unit; k is dimensionless.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647|\u0645\u0639\u0627\u062f\u0644\u0647)(?:\u0654| \u06cc)?\\s+\u0636\u0631\u06cc\u0628\\s+\u0628\u0627\u0632\u062f\u0627\u0631\u06cc|chromatographic\\s+retention\\s+factor"),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u062f\u0648\u0645 \u0646\u06cc\u0648\u062a\u0646","Newton\u2019s second law","F\u2099\u2091\u209c = m \u00b7 a",
                    "F\u2099\u2091\u209c \u0646\u06cc\u0631\u0648\u06cc \u062e\u0627\u0644\u0635 (N)\u060c m \u062c\u0631\u0645 (kg) \u0648 a \u0634\u062a\u0627\u0628 (m/s\u00b2) \u0627\u0633\u062a. \u0627\u06cc\u0646 \u0634\u06a9\u0644 \u0628\u0631\u0627\u06cc \u062c\u0631\u0645 \u062b\u0627\u0628\u062a \u062f\u0631 \u062f\u0633\u062a\u06af\u0627\u0647 \u0644\u064e\u062e\u062a \u0627\u0633\u062a.",
                    "F\u2099\u2091\u209c is net force (N), m mass (kg), and a acceleration (m/s\u00b2). This form applies at constant mass in an inertial frame.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+\u062f\u0648\u0645\\s+\u0646\u06cc\u0648\u062a\u0646|newton(?:'s|s)?\\s+second\\s+law",ReferenceSketch.NET_FORCE),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u0628\u0648\u06cc\u0644","Boyle\u2019s law","P \u00b7 V = constant",
                    "P \u0641\u0634\u0627\u0631 \u0648 V \u062d\u062c\u0645 \u06af\u0627\u0632 \u0627\u0633\u062a\u061b \u0648\u0627\u062d\u062f \u0647\u0631 \u06a9\u0645\u06cc\u062a \u062f\u0631 \u062f\u0648 \u062d\u0627\u0644\u062a \u06cc\u06a9\u0633\u0627\u0646 \u0628\u0627\u0634\u062f. \u0645\u0642\u062f\u0627\u0631 \u06af\u0627\u0632 \u0648 \u062f\u0645\u0627 \u062b\u0627\u0628\u062a \u0627\u0646\u062f.",
                    "P is pressure and V gas volume; use the same units for each quantity in both states. The amount of gas and temperature remain constant.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+(?:\u0628\u0648\u06cc\u0644|\u0628\u0648\u06cc\u0644[-\u2013 ]\u0645\u0627\u0631\u06cc\u0648\u062a)|boyle(?:'s|s)?\\s+law"),
            new Reference("\u0641\u0631\u0645\u0648\u0644 \u0686\u06af\u0627\u0644\u06cc","Density formula","\u03c1 = m / V",
                    "\u03c1 \u0686\u06af\u0627\u0644\u06cc (kg/m\u00b3 \u06cc\u0627 g/cm\u00b3)\u060c m \u062c\u0631\u0645 \u0648 V \u062d\u062c\u0645 \u0627\u0633\u062a\u061b \u0648\u0627\u062d\u062f\u0647\u0627\u06cc \u062c\u0631\u0645 \u0648 \u062d\u062c\u0645 \u0628\u0627\u06cc\u062f \u0628\u0627 \u0648\u0627\u062d\u062f \u03c1 \u0633\u0627\u0632\u06af\u0627\u0631 \u0628\u0627\u0634\u0646\u062f.",
                    "\u03c1 is density (kg/m\u00b3 or g/cm\u00b3), m mass, and V volume; mass and volume units must match the density unit.",
                    "\u0641\u0631\u0645\u0648\u0644\\s+\u0686\u06af\u0627\u0644\u06cc|density\\s+(?:equation|formula)"),
            new Reference("\u0642\u0636\u06cc\u0647\u0654 \u0641\u06cc\u062b\u0627\u063a\u0648\u0631\u0633","Pythagorean theorem","a\u00b2 + b\u00b2 = c\u00b2",
                    "a \u0648 b \u0637\u0648\u0644 \u0636\u0644\u0639 \u0647\u0627\u06cc \u0642\u0627\u0626\u0645 \u0648 c \u0637\u0648\u0644 \u0648\u062a\u0631 \u0645\u062b\u0644\u062b \u0642\u0627\u0626\u0645 \u0627\u0644\u0632\u0627\u0648\u06cc\u0647 \u0627\u0646\u062f\u061b \u0647\u0631 \u0633\u0647 \u0628\u0627\u06cc\u062f \u06cc\u06a9 \u0648\u0627\u062d\u062f \u0637\u0648\u0644 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u0646\u062f.",
                    "a and b are the leg lengths and c the hypotenuse of a right triangle; all three lengths use the same unit.",
                    "(?:\u0642\u0636\u06cc\u0647|\u0631\u0627\u0628\u0637\u0647)(?:\u0654| \u06cc)?\\s+(?:\u0641\u06cc\u062b\u0627\u063a\u0648\u0631\u0633|\u0641\u06cc\u062b\u0627\u063a\u0648\u0631\u062b)|pythagorean\\s+theorem",ReferenceSketch.RIGHT_TRIANGLE),
            new Reference("\u0641\u0631\u0645\u0648\u0644 \u062d\u0644 \u0645\u0639\u0627\u062f\u0644\u0647\u0654 \u062f\u0631\u062c\u0647\u0654 \u062f\u0648\u0645","Quadratic formula","x = (\u2212b \u00b1 \u221a(b\u00b2 \u2212 4ac)) / (2a)",
                    "\u0628\u0631\u0627\u06cc ax\u00b2 + bx + c = 0 \u0628\u0627 a \u2260 0\u061b \u0648\u0627\u062d\u062f \u0636\u0631\u0627\u06cc\u0628 \u0648 x \u0628\u0627\u06cc\u062f \u0628\u0627 \u0647\u0645\u06cc\u0646 \u0645\u0639\u0627\u062f\u0644\u0647 \u0633\u0627\u0632\u06af\u0627\u0631 \u0628\u0627\u0634\u0646\u062f.",
                    "For ax\u00b2 + bx + c = 0 with a \u2260 0; coefficient and x units must be consistent with the equation.",
                    "\u0641\u0631\u0645\u0648\u0644\\s+(?:\u062d\u0644\\s+)?\u0645\u0639\u0627\u062f\u0644\u0647(?:\u0654| \u06cc)?\\s+\u062f\u0631\u062c\u0647(?:\u0654| \u06cc)?\\s+(?:\u062f\u0648|\u062f\u0648\u0645)|quadratic\\s+formula"),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u06af\u0627\u0632 \u0627\u06cc\u062f\u0647 \u0622\u0644","Ideal gas law","P \u00b7 V = n \u00b7 R \u00b7 T",
                    "P \u0641\u0634\u0627\u0631 (Pa)\u060c V \u062d\u062c\u0645 (m\u00b3)\u060c n \u0645\u0642\u062f\u0627\u0631 \u0645\u0627\u062f\u0647 (mol)\u060c R \u062b\u0627\u0628\u062a \u06af\u0627\u0632\u0647\u0627 (J/(mol\u00b7K)) \u0648 T \u062f\u0645\u0627\u06cc \u0645\u0637\u0644\u0642 (K) \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0645\u062f\u0644 \u06af\u0627\u0632 \u0627\u06cc\u062f\u0647 \u0622\u0644.",
                    "P is pressure (Pa), V volume (m\u00b3), n amount (mol), R the gas constant (J/(mol\u00b7K)), and T absolute temperature (K). Applies to the ideal-gas model.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+\u06af\u0627\u0632(?:\u0647\u0627\u06cc)?\\s+\u0627\u06cc\u062f\u0647\\s*[\u0627\u0622]\u0644|ideal\\s+gas\\s+(?:law|equation)",ReferenceSketch.GAS_CYLINDER),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u0647\u0648\u06a9","Hooke\u2019s law","F = \u2212k \u00b7 x",
                    "F \u0646\u06cc\u0631\u0648\u06cc \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u0646\u062f\u0647 (N)\u060c k \u062b\u0627\u0628\u062a \u0641\u0646\u0631 (N/m) \u0648 x \u062c\u0627\u0628\u0647 \u062c\u0627\u06cc\u06cc \u0627\u0632 \u062d\u0627\u0644\u062a \u0622\u0632\u0627\u062f (m) \u0627\u0633\u062a. \u0631\u0627\u0628\u0637\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647\u0654 \u06a9\u0634\u0633\u0627\u0646 \u062e\u0637\u06cc \u06a9\u0627\u0631\u0628\u0631\u062f \u062f\u0627\u0631\u062f.",
                    "F is restoring force (N), k the spring constant (N/m), and x displacement from the relaxed position (m), within the linear elastic range.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+\u0647\u0648\u06a9|hooke(?:'s|s)?\\s+law",ReferenceSketch.LINEAR_SPRING),
            new Reference("\u0641\u0631\u0645\u0648\u0644 \u0627\u0646\u0631\u0698\u06cc \u062c\u0646\u0628\u0634\u06cc","Translational kinetic energy","K = \u00bd \u00b7 m \u00b7 v\u00b2",
                    "K \u0627\u0646\u0631\u0698\u06cc (J)\u060c m \u062c\u0631\u0645 (kg) \u0648 v \u062a\u0646\u062f\u06cc (m/s) \u0627\u0633\u062a. \u0627\u06cc\u0646 \u0634\u06a9\u0644 \u0628\u0631\u0627\u06cc \u062d\u0631\u06a9\u062a \u0627\u0646\u062a\u0642\u0627\u0644\u06cc \u063a\u06cc\u0631\u0646\u0633\u0628\u06cc\u062a\u06cc \u0627\u0633\u062a.",
                    "K is energy (J), m mass (kg), and v speed (m/s). This expression is for nonrelativistic translational motion.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647(?: \u06cc)?)\\s+\u0627\u0646\u0631\u0698\u06cc\\s+\u062c\u0646\u0628\u0634\u06cc|(?:formula for )?translational\\s+kinetic\\s+energy"),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u0628\u0642\u0627\u06cc \u062a\u06a9\u0627\u0646\u0647","Conservation of linear momentum","\u03a3p\u1d62 = \u03a3p\ud835\udcbb",
                    "\u0645\u062c\u0645\u0648\u0639 \u062a\u06a9\u0627\u0646\u0647 (kg\u00b7m/s) \u0633\u0627\u0645\u0627\u0646\u0647\u0654 \u0628\u0633\u062a\u0647 \u0628\u0627 \u062c\u0631\u0645 \u062b\u0627\u0628\u062a \u0648 \u0646\u06cc\u0631\u0648\u06cc \u062e\u0627\u0631\u062c\u06cc \u062e\u0627\u0644\u0635 \u0635\u0641\u0631 \u067e\u0627\u06cc\u0633\u062a\u0647 \u0627\u0633\u062a.",
                    "Total momentum (kg\u00b7m/s) is conserved for a closed system with constant mass and zero net external force.",
                    "(?:\u0642\u0627\u0646\u0648\u0646\\s+)?\u0628\u0642\u0627\u06cc\\s+(?:\u062a\u06a9\u0627\u0646\u0647|\u0627\u0646\u062f\u0627\u0632\u0647 \u062d\u0631\u06a9\u062a)|conservation of (?:linear )?momentum"),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u0627\u0633\u0646\u0644","Snell\u2019s law","n\u2081 \u00b7 sin(\u03b8\u2081) = n\u2082 \u00b7 sin(\u03b8\u2082)",
                    "n\u2081 \u0648 n\u2082 \u0636\u0631\u06cc\u0628 \u0634\u06a9\u0633\u062a \u0628\u06cc \u0628\u064f\u0639\u062f \u062f\u0648 \u0645\u062d\u06cc\u0637 \u0648 \u03b8\u2081 \u0648 \u03b8\u2082 \u0632\u0627\u0648\u06cc\u0647\u0654 \u067e\u0631\u062a\u0648 \u0646\u0633\u0628\u062a \u0628\u0647 \u062e\u0637 \u0639\u0645\u0648\u062f \u062f\u0631 \u0645\u0631\u0632 \u062f\u0648 \u0645\u062d\u06cc\u0637 \u0627\u0646\u062f.",
                    "n\u2081 and n\u2082 are dimensionless refractive indices and \u03b8\u2081, \u03b8\u2082 are the ray angles measured from the normal.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+\u0627\u0633\u0646\u0644|snell(?:'s|s)?\\s+law",ReferenceSketch.REFRACTION),
            new Reference("\u0642\u0627\u0646\u0648\u0646 \u06a9\u0648\u0644\u0646","Coulomb\u2019s law","F = k\u2091 \u00b7 |q\u2081 \u00b7 q\u2082| / r\u00b2",
                    "F \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0646\u06cc\u0631\u0648\u06cc \u0627\u0644\u06a9\u062a\u0631\u06cc\u06a9\u06cc (N)\u060c q\u2081 \u0648 q\u2082 \u0628\u0627\u0631\u0647\u0627\u06cc \u0646\u0642\u0637\u0647 \u0627\u06cc (C)\u060c r \u0641\u0627\u0635\u0644\u0647 (m) \u0648 k\u2091 \u062b\u0627\u0628\u062a \u06a9\u0648\u0644\u0646 \u062f\u0631 \u062e\u0644\u0623 \u0627\u0633\u062a.",
                    "F is electrostatic force magnitude (N), q\u2081 and q\u2082 point charges (C), r separation (m), and k\u2091 Coulomb's constant in vacuum.",
                    "\u0642\u0627\u0646\u0648\u0646\\s+\u06a9\u0648\u0644\u0646|coulomb(?:'s|s)?\\s+law",ReferenceSketch.POINT_CHARGES),
            new Reference("\u0631\u0627\u0628\u0637\u0647\u0654 \u0633\u0631\u0639\u062a \u0645\u0648\u062c","Wave speed equation","v = f \u00b7 \u03bb",
                    "v \u062a\u0646\u062f\u06cc \u0627\u0646\u062a\u0634\u0627\u0631 \u0645\u0648\u062c (m/s)\u060c f \u0628\u0633\u0627\u0645\u062f (Hz) \u0648 \u03bb \u0637\u0648\u0644 \u0645\u0648\u062c (m) \u0627\u0633\u062a\u061b \u0628\u0631\u0627\u06cc \u0645\u0648\u062c \u062f\u0648\u0631\u0647 \u0627\u06cc \u062f\u0631 \u0645\u062d\u06cc\u0637 \u0647\u0645\u06af\u0646.",
                    "v is wave speed (m/s), f frequency (Hz), and \u03bb wavelength (m) for a periodic wave in a uniform medium.",
                    "(?:\u0631\u0627\u0628\u0637\u0647|\u0641\u0631\u0645\u0648\u0644|\u0645\u0639\u0627\u062f\u0644\u0647)(?:\u0654| \u06cc)?\\s+\u0633\u0631\u0639\u062a\\s+\u0645\u0648\u062c|wave\\s+speed\\s+(?:equation|formula)"),
            new Reference("\u0645\u0639\u0627\u062f\u0644\u0647\u0654 \u0647\u0646\u062f\u0631\u0633\u0648\u0646\u2013\u0647\u0627\u0633\u0644\u0628\u0627\u062e","Henderson\u2013Hasselbalch equation","pH = pK\u2090 + log\u2081\u2080([A\u207b] / [HA])",
                    "\u0628\u0631\u0627\u06cc \u0645\u062d\u0644\u0648\u0644 \u0628\u0627\u0641\u0631 \u0627\u0633\u06cc\u062f \u0636\u0639\u06cc\u0641 HA \u0648 \u0628\u0627\u0632 \u0645\u0632\u062f\u0648\u062c A\u207b\u061b \u063a\u0644\u0638\u062a \u0647\u0627 \u0628\u0627 \u0648\u0627\u062d\u062f \u06cc\u06a9\u0633\u0627\u0646 \u0648 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647\u0654 \u0628\u0627\u0641\u0631\u06cc \u0645\u0639\u062a\u0628\u0631\u0646\u062f.",
                    "Applies to a weak-acid (HA) / conjugate-base (A\u207b) buffer using matching concentration units within the buffer range.",
                    "(?:\u0645\u0639\u0627\u062f\u0644\u0647|\u0631\u0627\u0628\u0637\u0647)(?:\u0654| \u06cc)?\\s+\u0647\u0646\u062f\u0631\u0633\u0648\u0646\\s*[-\u2013\u2014 ]\\s*\u0647\u0627\u0633\u0644\u0628\u0627\u062e|henderson[-\u2013\u2014 ]+hasselbalch"),
            new Reference("\u0631\u0627\u0628\u0637\u0647\u0654 \u06af\u0631\u0645\u0627\u06cc \u0648\u06cc\u0698\u0647","Specific heat equation","Q = m \u00b7 c \u00b7 \u0394T",
                    "Q \u06af\u0631\u0645\u0627\u06cc \u0645\u0628\u0627\u062f\u0644\u0647 \u0634\u062f\u0647 (J)\u060c m \u062c\u0631\u0645 (kg)\u060c c \u06af\u0631\u0645\u0627\u06cc \u0648\u06cc\u0698\u0647 (J/(kg\u00b7K)) \u0648 \u0394T \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0645\u0627 (K \u06cc\u0627 \u00b0C) \u0627\u0633\u062a\u061b \u0628\u062f\u0648\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u0641\u0627\u0632.",
                    "Q is heat transferred (J), m mass (kg), c specific heat (J/(kg\u00b7K)), and \u0394T temperature change (K or \u00b0C), without phase change.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647|\u0645\u0639\u0627\u062f\u0644\u0647)(?:\u0654| \u06cc)?\\s+\u06af\u0631\u0645\u0627\u06cc\\s+\u0648\u06cc\u0698\u0647|specific\\s+heat\\s+(?:equation|formula)"),
            new Reference("\u0627\u0646\u0631\u0698\u06cc \u0641\u0648\u062a\u0648\u0646 \u067e\u0644\u0627\u0646\u06a9","Photon energy equation","E = h \u00b7 f",
                    "E \u0627\u0646\u0631\u0698\u06cc \u0641\u0648\u062a\u0648\u0646 (J)\u060c h \u062b\u0627\u0628\u062a \u067e\u0644\u0627\u0646\u06a9 (6.626\u00d710\u207b\u00b3\u2074 J\u00b7s) \u0648 f \u0628\u0633\u0627\u0645\u062f \u062a\u0627\u0628\u0634 \u0627\u0644\u06a9\u062a\u0631\u0648\u0645\u063a\u0646\u0627\u0637\u06cc\u0633\u06cc (Hz) \u0627\u0633\u062a.",
                    "E is photon energy (J), h Planck's constant (6.626\u00d710\u207b\u00b3\u2074 J\u00b7s), and f electromagnetic frequency (Hz).",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647)(?:\u0654| \u06cc)?\\s+\u0627\u0646\u0631\u0698\u06cc\\s+\u0641\u0648\u062a\u0648\u0646|\u0631\u0627\u0628\u0637\u0647(?:\u0654| \u06cc)?\\s+\u067e\u0644\u0627\u0646\u06a9|photon\\s+energy\\s+(?:equation|formula)|planck(?:'s)?\\s+relation"),
            new Reference("\u06a9\u0627\u0631 \u0646\u06cc\u0631\u0648\u06cc \u062b\u0627\u0628\u062a","Work by a constant force","W = F \u00b7 d \u00b7 cos(\u03b8)",
                    "W \u06a9\u0627\u0631 \u0645\u06a9\u0627\u0646\u06cc\u06a9\u06cc (J)\u060c F \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0646\u06cc\u0631\u0648\u06cc \u062b\u0627\u0628\u062a (N)\u060c d \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u062c\u0627\u0628\u0647 \u062c\u0627\u06cc\u06cc (m) \u0648 \u03b8 \u0632\u0627\u0648\u06cc\u0647\u0654 \u0645\u06cc\u0627\u0646 \u0646\u06cc\u0631\u0648 \u0648 \u062c\u0627\u0628\u0647 \u062c\u0627\u06cc\u06cc \u0627\u0633\u062a.",
                    "W is mechanical work (J), F constant force magnitude (N), d displacement magnitude (m), and \u03b8 the angle between F and d.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647)(?:\u0654| \u06cc)?\\s+\u06a9\u0627\u0631\\s+(?:\u0645\u06a9\u0627\u0646\u06cc\u06a9\u06cc|\u0646\u06cc\u0631\u0648\u06cc\\s+\u062b\u0627\u0628\u062a)|work\\s+by\\s+a\\s+constant\\s+force"),
            new Reference("\u0638\u0631\u0641\u06cc\u062a \u062e\u0627\u0632\u0646","Capacitance equation","C = Q / V",
                    "C \u0638\u0631\u0641\u06cc\u062a \u062e\u0627\u0632\u0646 (F)\u060c Q \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0628\u0627\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u0631\u0648\u06cc \u0647\u0631 \u0635\u0641\u062d\u0647 (C) \u0648 V \u0627\u062e\u062a\u0644\u0627\u0641 \u067e\u062a\u0627\u0646\u0633\u06cc\u0644 \u062f\u0648 \u0633\u0631 \u062e\u0627\u0632\u0646 (V) \u0627\u0633\u062a.",
                    "C is capacitance (F), Q magnitude of charge on each plate (C), and V potential difference across the capacitor (V).",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647)(?:\u0654| \u06cc)?\\s+\u0638\u0631\u0641\u06cc\u062a\\s+\u062e\u0627\u0632\u0646|capacitance\\s+(?:equation|formula)"),
            new Reference("\u062a\u0639\u0631\u06cc\u0641 pH","pH definition","pH = \u2212log\u2081\u2080[H\u2083O\u207a]",
                    "pH \u0644\u06af\u0627\u0631\u06cc\u062a\u0645 \u0645\u0646\u0641\u06cc \u062f\u0631 \u067e\u0627\u06cc\u0647\u0654 \u06f1\u06f0 \u063a\u0644\u0638\u062a \u0645\u0648\u0644\u06cc \u06cc\u0648\u0646 \u0647\u06cc\u062f\u0631\u0648\u0646\u06cc\u0648\u0645 [H\u2083O\u207a] \u062f\u0631 \u0645\u062d\u0644\u0648\u0644 \u0622\u0628\u06cc \u0631\u0642\u06cc\u0642 \u062f\u0631 \u062f\u0645\u0627\u06cc \u06f2\u06f5\u00b0C \u0627\u0633\u062a.",
                    "pH is the negative base-10 logarithm of hydronium ion molarity [H\u2083O\u207a] in dilute aqueous solution.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647|\u062a\u0639\u0631\u06cc\u0641)(?:\u0654| \u06cc)?\\s+ph|ph\\s+(?:definition|formula|equation)"),
            new Reference("\u0627\u0646\u062d\u0631\u0627\u0641 \u0645\u0639\u06cc\u0627\u0631 \u062c\u0627\u0645\u0639\u0647","Population standard deviation","\u03c3 = \u221a(\u03a3(x\u1d62 \u2212 \u03bc)\u00b2 / N)",
                    "\u03c3 \u0627\u0646\u062d\u0631\u0627\u0641 \u0645\u0639\u06cc\u0627\u0631\u060c \u03bc \u0645\u06cc\u0627\u0646\u06af\u06cc\u0646 \u062c\u0627\u0645\u0639\u0647\u060c x\u1d62 \u062f\u0627\u062f\u0647 \u0647\u0627 \u0648 N \u062a\u0639\u062f\u0627\u062f \u06a9\u0644 \u0627\u0639\u0636\u0627\u06cc \u062c\u0627\u0645\u0639\u0647\u0654 \u0622\u0645\u0627\u0631\u06cc \u0627\u0633\u062a.",
                    "\u03c3 is population standard deviation, \u03bc the population mean, x\u1d62 each observation, and N the population size.",
                    "(?:\u0641\u0631\u0645\u0648\u0644|\u0631\u0627\u0628\u0637\u0647)(?:\u0654| \u06cc)?\\s+\u0627\u0646\u062d\u0631\u0627\u0641\\s+\u0645\u0639\u06cc\u0627\u0631|standard\\s+deviation\\s+(?:formula|equation)")};
}
