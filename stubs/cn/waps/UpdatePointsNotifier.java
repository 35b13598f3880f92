// Stand-in for the offer-wall ad SDK's callback interface (not rebuilt here).
package cn.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
