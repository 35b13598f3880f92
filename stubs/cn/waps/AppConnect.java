// Stand-in for the offer-wall ad SDK (not rebuilt here): it keeps a coin balance that starts
// at 0 and that nothing here raises, and the offer wall only logs that it opened.
package cn.waps;

import android.content.Context;
import android.util.Log;

public class AppConnect {
	private static AppConnect instance;
	private int points;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void setCrashReport(boolean crashReport) {
	}

	public void showAppOffers(Context context) {
		Log.i("AppConnect", "offer wall opened");
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("金币", points);
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		if (amount > points) {
			notifier.getUpdatePointsFailed("not enough points");
			return;
		}
		points -= amount;
		notifier.getUpdatePoints("金币", points);
	}

	public void close() {
		Log.i("AppConnect", "closed");
	}
}
