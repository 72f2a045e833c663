/*
 * ASN.1 Time choice that wraps either a UTCTime or a GeneralizedTime. A Date is formatted in UTC
 * with a trailing Z. Years 1950 to 2049 become UTCTime with a two-digit year, and other years
 * become GeneralizedTime. toString restores a four-digit year by the same window, so both forms
 * read back alike.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class Time extends Asn1Object implements Asn1Choice {
    public final Asn1Primitive time;

    public Time(Date date) {
        SimpleTimeZone timeZone = new SimpleTimeZone(0, "Z");
        SimpleDateFormat zuluTime = new SimpleDateFormat("yyyyMMddHHmmss");
        zuluTime.setTimeZone(timeZone);
        // The SimpleTimeZone with offset 0 keeps the formatted fields in UTC whatever the default
        // zone is.
        String timeStr = zuluTime.format(date) + "Z";
        int val = Integer.parseInt(timeStr.substring(0, 4));
        if (val >= 1950 && val <= 2049) this.time = new UtcTime(timeStr.substring(2));
        else this.time = new GeneralizedTime(timeStr);
    }

    public Time(Asn1Primitive time) {
        // Any other primitive makes ErrorLog.fail run and the constructor then throws.
        if (time instanceof Asn1UtcTime || time instanceof Asn1GeneralizedTime) this.time = time;
        else {
            ErrorLog.fail("unknown object passed to Time");
            throw null;
        }
    }

    public static Time getInstance(AsnObject obj) {
        // Null passes through as null, and an existing Time is returned unchanged.
        if (obj instanceof Time || obj == null) return (Time) obj;
        if (obj instanceof Asn1UtcTime) return new Time((Asn1UtcTime) obj);
        if (obj instanceof Asn1GeneralizedTime) return new Time((Asn1GeneralizedTime) obj);
        ErrorLog.fail("unknown object in factory: " + obj.getClass().getName());
        return null;
    }

    @Override
    public final Asn1Primitive getTime() {
        return this.time;
    }

    @Override
    public final String toString() {
        if (time instanceof Asn1UtcTime) {
            String time = ((Asn1UtcTime) this.time).getTimeString();
            // Two-digit years below 50 become 20xx and the rest 19xx, so "49…" reads as 2049 and
            // "50…" as 1950.
            String sign = time.charAt(0) < '5' ? "20" : "19";
            return sign + time;
        }
        return ((Asn1GeneralizedTime) this.time).getTimeString();
    }
}
