// Stand-in for the maker's FX components library (ch.schiller.fx.components.icon.ESchillerIcon): the icons of its icon font that the project shows.
package ch.schiller.fx.components.icon;

public enum ESchillerIcon {
    NETWORK,
    NETWORK_FAILED,
    WIFI_FULL,
    WIFI_THREE_QUARTERS,
    WIFI_HALF,
    WIFI_ONE_QUARTER,
    WIFI_EMPTY
}
