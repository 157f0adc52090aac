package org.galteza.graph.formatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A <code>Formatter</code> for dates and times, represented as
 * seconds since the epoch (midnight, 1 January 1970 GMT)
 */

public class DateFormatter extends Formatter {
    
    private static final double MILLIS_PER_SECOND=1000.0;
    private static final int SECONDS_PER_DAY=60*60*24;
    private DateFormat dateFormat;
    private boolean showSeconds,showMinutes,showHours,showDays,showMonths;

    /**
     * Construct a DateFormatter using a SimpleDateFormat with a format of "dd MMM yy"
     */
    
    public DateFormatter() {
        this(new SimpleDateFormat("dd MMM yy"));
    }
    
    /**
     * Construct a DataFormatter with a given density and a SimpleDateFormat with
     * a format of "dd MMM yy"
     * @param density the density to show labels
     */
    public DateFormatter(int density) {
        this(new SimpleDateFormat("dd MMM yy"),density);
    }
    
    /**
     * Construct a DateFormatter that uses the given <code>DateFormat</code> to
     * convert dates to text
     * @param dateFormat the DateFormat
     */
    
    public DateFormatter(DateFormat dateFormat) {
        this.dateFormat=dateFormat;
        // Find out which units the format shows by checking whether the text
        // changes when a second, minute, hour, day or month is added
        long t1=1012820522000L;
        String year=this.dateFormat.format(new Date(t1));
        showSeconds=!year.equals(this.dateFormat.format(new Date(t1+1000L)));
        showMinutes=!year.equals(this.dateFormat.format(new Date(t1+60000L)));
        showHours=!year.equals(this.dateFormat.format(new Date(t1+3700000L)));
        showDays=!year.equals(this.dateFormat.format(new Date(t1+90100000L)));
        showMonths=!year.equals(this.dateFormat.format(new Date(t1+2678400000L)));
    }

    /**
     * Construct a DateFormatter that uses the given <code>DateFormat</code> to
     * convert dates to text
     * @param dateFormat the DateFormat
     * @param density the density to show labels
     */
    
    public DateFormatter(DateFormat dateFormat,int density) {
        this(dateFormat);
        setDensity(density);
    }
    
    /**
     * Given the numeric representation of a date, return a string
     * representation
     * @param value a <code>Date</code> as seconds since the epoch
     * @return a textual representation
     */
    public String format(double value) {
        return dateFormat.format(toDate(value));
    }
    
    /**
     * Convert seconds-since-the-epoch to a Date for processing
     */
    private Date toDate(double value) {
        return new Date((long)(MILLIS_PER_SECOND * value));
    }
    
    /**
     * Convert a Date into seconds-since-the-epoch for processing
     */

    public static double toDouble(Date date) {
        return (double)date.getTime() / MILLIS_PER_SECOND;
    }

    /**
     * Picks label positions in seconds since the epoch. Candidates are generated at a fixed step,
     * then filtered by the first band below whose range limit fits.
     */
    public double[] steps(double min,double max) {
        Date s=toDate(min), e=toDate(max);
        // Range is truncated to whole seconds and compared against second-based limits below.
        long range=(long)(max-min);
        int step;
        // Density 10 gives 1.0, 2 gives 0.2, 20 gives 2.0. Every band limit is scaled by this, so
        // a higher density keeps finer labels for wider ranges.
        float interval=(float)density/10;
        // The candidate step depends on the range and on which units the format shows. Seconds are
        // used only under half an hour, minutes under 12 hours and hours under a week, so a 29
        // minute range at one second may test about 1800 candidates.
        if (showSeconds && range<60*60/2) {
            step=1; // 1 second increments
        } else if (showMinutes && range<60*60*12) {
            step=60; // 1 minute increments
        } else if (showHours && range<60*60*24*7) {
            step=60*60; // 1 hour increments
        } else {
            step=60*60*24; // 1 day increments
        }
        Set set=new HashSet();
        List l=new ArrayList();

        // Starts at the first multiple of step above min. For min 125 and step 60 that is 180.
        // Candidates run to max plus half a step, and values pass through a long, so they are
        // whole seconds.
        for (long t=(long)(min+step)/step*step;t<=(long)(max+step/2);t+=step) {
            // Calendar fields are read in the default time zone, so labels fall on local hours and
            // days.
            Calendar cal=new GregorianCalendar();
            cal.setTime(toDate(t));

            // Day steps are multiples of 86400 and need not fall on local midnight. Adjusting t
            // also moves every later candidate, so once it is aligned the correction is not
            // repeated until the offset changes.
            if (step==SECONDS_PER_DAY && cal.get(Calendar.HOUR_OF_DAY)!=0) { // Fix for daylight savings - make sure midnight is midnight
                int h=cal.get(Calendar.HOUR_OF_DAY);
                if (h>=22) {
                    h=h-24;
                }
                t-=h*60*60;
                cal.setTime(toDate(t));
            }
            boolean include=false;
            // The bands are checked in order and only the first match applies. With density 10, a
            // 50 second range labels every 5 seconds.
            if (showSeconds && range<=15*interval) {                  // Every second
                include=true;
            } else if (showSeconds && range<=60*interval) {           // Every 5 seconds
                include=(cal.get(Calendar.SECOND)%5==0);
            } else if (showSeconds && range<=180*interval) {          // Every 15 seconds
                include=(cal.get(Calendar.SECOND)%15==0);
            } else if (showSeconds && range<=300*interval) {           // Every 30 seconds
                include=(cal.get(Calendar.SECOND)%30==0);
            } else if (showMinutes && range<=900*interval) {          // Every minute
                include=(cal.get(Calendar.SECOND)==0);
            } else if (showMinutes && range<=3600*interval) {         // 5 minutes
                include=(cal.get(Calendar.MINUTE)%5==0);
            } else if (showMinutes && range<=2*3600*interval) {       // 10 minutes
                include=(cal.get(Calendar.MINUTE)%10==0);
            } else if (showMinutes && range<=3*3600*interval) {       // 15 minutes
                include=(cal.get(Calendar.MINUTE)%15==0);
            } else if (showMinutes && range<=6*3600*interval) {       // Every half an hour
                include=(cal.get(Calendar.MINUTE)%30==0);
            } else if (showHours && range<=24*3600*interval) {        // Every 2 hours
                include=(cal.get(Calendar.HOUR_OF_DAY)%2==0);
            } else if (showHours && range<(24*3600*interval)*4) {    // Every 6 hours
                include=(cal.get(Calendar.HOUR_OF_DAY)%6==0);
            } else if (showHours && range<=(24*3600*interval)*6) {    // Every 12 hours
                include=(cal.get(Calendar.HOUR_OF_DAY)%12==0);
            } else if (range<(24*3600*interval)*15) {                 // Midnight each day
                // With a day step every candidate is already at midnight and all are kept. With
                // finer steps only hour 0 is kept.
                include=(step>60*60 || cal.get(Calendar.HOUR_OF_DAY)==0);
            } else if (range<(24*3600*interval)*32) {                 // Every second day
                // Odd days are kept, so a month with 31 days gives labels on the 31st and then the
                // 1st.
                include=(cal.get(Calendar.DAY_OF_MONTH)%2)==1;
            } else if (range<(24*3600*interval)*100) {                // Once a week, on Sunday
                // DAY_OF_WEEK 1 is Calendar.SUNDAY.
                include=cal.get(Calendar.DAY_OF_WEEK)==1;
            } else if (range<(24*3600*interval)*200) {                // The 1st and 15th of each month
                include=(cal.get(Calendar.DAY_OF_MONTH)==1 || cal.get(Calendar.DAY_OF_MONTH)==15);
            } else if (range<(24*3600*interval)*367) {                // The 1st of each month
                include=cal.get(Calendar.DAY_OF_MONTH)==1;
            } else if (range<(24*3600*interval)*730) {                // The 1st of each second month
                // MONTH counts from 0, so an even value means January, March, May and so on.
                include=(cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH)%2)==0);
            } else if (range<(24*3600*interval)*2190) {                // The 1st of January, April, July, October
                include=(cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH)%3)==0);
            } else if (range<(24*3600*interval)*4400) {                // The 1st of January, July
                include=(cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH)%6)==0);
            } else if (range<(24*3600*interval)*5478) {                // The 1st of January
                include=(cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH)==0));
            } else {                                                   // The 1st of January, every few years
                // A range of twice the last band limit gives 3, so years divisible by 3 are
                // labelled.
                int niv=((int)(range/((24*3600*interval)*5478)))+1; // Number of years interval between labels
                include=(cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH)==0) && cal.get(Calendar.YEAR)%niv==0);
            }
            if (include) {
                // Labels are deduplicated by their text. When the format hides the step unit, only
                // the first candidate for each distinct string is kept.
                String str=format(t);
                if (!set.contains(str)) {
                    l.add(new Double(t));
                    set.add(str);
                }
            }
        }
        // Fewer than two labels would give no usable axis, so the two ends are shown instead.
        if (l.size()<2) {
            l.clear();
            l.add(new Double(min));
            l.add(new Double(max));
        } else {
            double first=((Double)l.get(0)).doubleValue();
            double last=((Double)l.get(l.size()-1)).doubleValue();
            // Makes min appear unless its text is already shown. At density 10 with a range of
            // 1000, a first label 20 above min is 2% away, under 3.5%, so it is replaced rather
            // than crowded.
            if (first!=min && !set.contains(format(min))) {
                if ((first-min)/(max-min) > 0.035/interval) l.add(0,new Double(min));
                else l.set(0,new Double(min));
            }
            if (last!=max && !set.contains(format(max))) {
                if ((max-last)/(max-min) > 0.035/interval) l.add(new Double(max));
                else l.set(l.size()-1,new Double(max));
            }
        }
        double[] d=new double[l.size()];
        for (int i=0;i<d.length;i++) d[i]=((Double)l.get(i)).doubleValue();
        return d;
    }
}
