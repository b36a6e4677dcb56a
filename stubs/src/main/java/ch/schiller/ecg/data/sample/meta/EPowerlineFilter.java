// Stand-in for the maker's ECG library (ch.schiller.ecg.data.sample.meta.EPowerlineFilter): the mains frequency the
// powerline filter removes.
package ch.schiller.ecg.data.sample.meta;

public enum EPowerlineFilter {
    OFF,
    HZ_50,
    HZ_60
}
