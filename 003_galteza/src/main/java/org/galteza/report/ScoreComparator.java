/*
 * Orders StyleRule objects by ascending score(); the style sheet and Marker arguments play no part
 * in comparing. Equal scores compare as 0, so a sorted set keeps only one of them.
 */
package org.galteza.report;

import java.util.Comparator;

class ScoreComparator implements Comparator {

    private final StyleSheet styleSheet;

    private ScoreComparator(StyleSheet styleSheet) {
	this.styleSheet = styleSheet;
    }

    public int compare(Object o1, Object o2) {
	StyleRule sr1 = (StyleRule) o1;
	StyleRule sr2 = (StyleRule) o2;
	return sr1.score() - sr2.score();
    }

    public boolean equals(Object o1, Object o2) {
	return o1.equals(o2);
    }

    ScoreComparator(StyleSheet styleSheet, Marker marker) {
	this(styleSheet);
    }
}
