/*
 * Tracks a timed validation at one business by turning a starting percent and a total validation
 * time in milliseconds into a moving startDate/endDate window on the wall clock. The current
 * percent is read back as elapsed time since startDate over timeToValidation. Progress only counts
 * while beacon ticks keep arriving. isStalled, isOngoing and getCurrentPercent all compare the
 * clock with lastBeaconTick. getCurrentPercent also writes the stored percent, so reading it
 * changes what later calls see.
 */
package com.veldavik.mobile.pplibrary.utils.hotspot;

import com.veldavik.mobile.pplibrary.utils.PLog;

import java.util.Date;

public class MerchantValidation {

    private static final long stallThreshold = (1000 * 20); // 20 seconds
    private Date endDate;
    private Date startDate;
    private double validationPercent = 0;
    private double timeToValidation = 0;
    private int businessId = 0;
    private final String businessName;
    private Date lastBeaconTick;

    public MerchantValidation(int businessId, String businessName, double validationPercent, double timeToValidation) {

        this.businessId = businessId;
        this.businessName = businessName;
        this.validationPercent = validationPercent;
        this.timeToValidation = timeToValidation;

        this.endDate = calculateEndDate(validationPercent, timeToValidation);
        this.startDate = calculateStartDate(timeToValidation, endDate);
        // Starting the tick at construction keeps isStalled false for the first 20 seconds.
        lastBeaconTick = new Date();

        PLog.i("HOTSPOT - init calculated startDate: " + startDate + ", endDate: " + endDate +
                " from validationPercent: " + validationPercent + ", timeToValidation: " + timeToValidation);
    }

    private static Date calculateEndDate(double percent, double timeToValidate) {
        // Places the end so that the remaining fraction of the total time is still ahead. For
        // example, percent 25 and 600000 ms give 0.75 × 600000 = 450000, so the end is now plus
        // 450 s.
        double missingValidationPercent = 1 - (percent / 100);
        long timeUntilEndDate = (long) (missingValidationPercent * timeToValidate);
        return new Date(System.currentTimeMillis() + timeUntilEndDate);
    }

    private static Date calculateStartDate(double timeToValidate, Date endDate) {
        // Moves back the full validation time from the end. In the 25% example, the start is now
        // minus 150 s, so getCurrentPercent reads 25 at once.
        return new Date(endDate.getTime() - (long) timeToValidate);
    }

    /**
     * Gives the start date for a percent and a duration without building an instance, using the
     * same two steps as the constructor.
     */
    public static Date startDate(int validationPercent, int timeToValidation) {
        return calculateStartDate(timeToValidation, calculateEndDate(validationPercent, timeToValidation));
    }

    public boolean isStalled() {
        // A null tick never counts as stalled.
        return lastBeaconTick != null && System.currentTimeMillis() - lastBeaconTick.getTime() > stallThreshold;
    }

    /**
     * @return true if the user should still be in the merchant
     */
    public boolean isOngoing() {
        // Even past endDate the visit stays ongoing while the stored percent is below 100, for
        // example when stalls held it back. This call can also raise the stored percent.
        return (getIntervalSinceLastTick() < (1000 * 60 * 5) &&                // if not updated within last 5 minutes
                (new Date().before(endDate) || getCurrentPercent() < 100));
    }

    public boolean isPendingCompletion() {
        return getCurrentPercent() >= 100;
    }

    public int getMinutesRemaining() {
        // After endDate this goes negative, and the int cast truncates toward zero.
        double timeRemaining = endDate.getTime() - System.currentTimeMillis();
        int minutesRemaining = (int) (timeRemaining / (60 * 1000));
        // Keeps only the minutes within the hour. For example, 125 minutes remaining returns 5.
        return minutesRemaining % 60;
    }

    public double getCurrentPercent() {
        double percent = (((double) System.currentTimeMillis() - startDate.getTime()) / timeToValidation) * 100;
        // The stored percent only rises, and only while ticks are fresh. During a stall the
        // clock-based value is ignored and the last stored value is kept.
        if (!isStalled() && percent >= validationPercent)
            this.validationPercent = percent;

        // Caps at 100, so isPendingCompletion becomes true once elapsed time reaches
        // timeToValidation.
        validationPercent = Math.min(this.validationPercent, 100);
        return validationPercent;
    }

    public void setCurrentPercent(double validationPercent) {

        // Re-anchors both dates to the given percent at the current time. It also counts as a
        // beacon tick, which clears any stall.
        this.endDate = calculateEndDate(validationPercent, timeToValidation);
        this.startDate = calculateStartDate(timeToValidation, endDate);
        lastBeaconTick = new Date();

        PLog.i("HOTSPOT - calculated startDate: " + startDate + ", endDate: " + endDate +
                " from validationPercent: " + validationPercent + ", timeToValidation: " + timeToValidation);
    }

    private long getIntervalSinceLastTick() {
        // With no tick recorded this returns 0, so isOngoing treats the visit as freshly updated.
        return lastBeaconTick == null ? 0 : System.currentTimeMillis() - lastBeaconTick.getTime();
    }

    public int getBusinessId() {
        return businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getLastBeaconTick() {
        return lastBeaconTick;
    }

    public void setLastBeaconTick(Date lastBeaconTick) {
        this.lastBeaconTick = lastBeaconTick;
    }
}
