// Stand-in for Fragmentation's ISupportFragment (me.yokeyword.fragmentation): the type that stack calls take; SupportFragment implements it.
package me.yokeyword.fragmentation;

public interface ISupportFragment {
}
