// Stand-in for the maker's server client library (ch.schiller.semaserver.util.EDataMediaType): the media type a REST
// connection is made for.
package ch.schiller.semaserver.util;

public enum EDataMediaType {
    JSON,
    XML
}
