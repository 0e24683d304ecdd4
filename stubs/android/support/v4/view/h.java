/*
 * Stand-in for the support library's shrunk name of NestedScrollingChild, which no registry serves
 * under this name. It is support-compat's NestedScrollingChild.
 */
package android.support.v4.view;

public interface h extends NestedScrollingChild {
}
