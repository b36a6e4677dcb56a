// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.EOrderType): ascending or descending.
package ch.schiller.persistence.spi.criteria;

public enum EOrderType {
    ASC, DESC
}
