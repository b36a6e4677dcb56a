/*
 * Accumulates device usage totals: summed up time, counts per recording type and printed pages.
 * Its mutators are package-private, so only code in this package, such as the statistics task,
 * updates it, while its getters are public.
 */
package ch.schiller.services.auditmessage;

public final class DeviceStatistics {
  /**
   * Sum of all values passed to addDeviceTime; the statistics task passes the up time in seconds
   * of each shutdown message.
   */
  private long deviceTime;
  private long restingCount;
  private long rhythmCount;
  private long exerciseCount;
  private long saecgCount;
  private long spirometryCount;
  private long printPageCount;

  void addDeviceTime(final long deviceTime) {
    this.deviceTime = this.deviceTime + deviceTime;
  }

  void increaseRestingCount() {
      restingCount = restingCount + 1;
  }

  void increaseRhythmCount() {
    rhythmCount = rhythmCount + 1;
  }

  void increaseExerciseCount() {
    exerciseCount = exerciseCount + 1;
  }

  void increaseSaEcgCount() {
    saecgCount = saecgCount + 1;
  }

  void increaseSpirometryCount() {
    spirometryCount = spirometryCount + 1;
  }

  /**
   * Adds the page count of one print instead of incrementing by one.
   */
  void increasePrintPageCount(final int printPageCount) {
    this.printPageCount = this.printPageCount + printPageCount;
  }

  public long getDeviceTime() {
    return deviceTime;
  }

  public long getRestingCount() {
    return restingCount;
  }

  public long getRhythmCount() {
    return rhythmCount;
  }

  public long getExerciseCount() {
    return exerciseCount;
  }

  public long getSaecgCount() {
    return saecgCount;
  }

  public long getSpirometryCount() {
    return spirometryCount;
  }

  public long getPrintPageCount() {
    return printPageCount;
  }
}
