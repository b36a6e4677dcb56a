// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.EGroupType): how a condition group
// joins its conditions.
package ch.schiller.persistence.spi.criteria;

public enum EGroupType {
    /** All conditions match (true for none). */
    AND,
    /** One of the conditions matches (false for none). */
    OR
}
