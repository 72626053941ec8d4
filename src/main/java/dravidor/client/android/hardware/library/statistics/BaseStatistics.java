/*
 * Empty common supertype for the statistics record classes.
 */
package dravidor.client.android.hardware.library.statistics;

public class BaseStatistics {
}
