// Stand-in for the maker's UI library (ch.schiller.ui.header.IHeaderInfo): marks a node the application shows in its header bar.
package ch.schiller.ui.header;

public interface IHeaderInfo {
}
