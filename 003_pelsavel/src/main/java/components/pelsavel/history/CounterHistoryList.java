/*
 * History list of counter records with two flags, incColorLevels and incTCounters, both false by
 * default.
 */
package components.pelsavel.history;

import components.core.history.HistoryList;

public class CounterHistoryList extends HistoryList<CounterHistory> {
	
	public boolean incColorLevels = false;
	public boolean incTCounters = false;
}
