/*
 * Holds an opening and a closing time as separate hour and minute fields; Schedule fills them from
 * HHMM integers by division and remainder, e.g. 1730 becomes hour 17 and minute 30.
 */
package app.model2;

public class TimeRange
{
	private int openHour;
	private int openMinute;
	private int closeHour;
	private int closeMinute;

	public int getOpenHour() {
		return openHour;
	}

	public int getOpenMinute() {
		return openMinute;
	}

	public int getCloseHour() {
		return closeHour;
	}

	public int getCloseMinute() {
		return closeMinute;
	}

	public void setOpenHour(int openHour) {
		this.openHour = openHour;
	}

	public void setOpenMinute(int openMinute) {
		this.openMinute = openMinute;
	}

	public void setCloseHour(int closeHour) {
		this.closeHour = closeHour;
	}

	public void setCloseMinute(int closeMinute) {
		this.closeMinute = closeMinute;
	}
}
