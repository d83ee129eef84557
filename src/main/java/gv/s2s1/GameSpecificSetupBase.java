package gv.s2s1;

/**
 * Game specific changes can be put into this class.
 */
public abstract class GameSpecificSetupBase {

	/**
	 * Decides whether the game runs limited, unlimited, or not at all.
	 */
	protected enum GameRegime { DEMO, FULL, FORBIDDEN };

	//The default product for the unlocking in-app purchase.
	public static final String DEFAULT_PRODUCT_UNLOCK = "game_unlock";

	/**
	 * @return A string defining the Base64-encoded public key.
	 */
	public abstract String getBase64EncodedPublicKey();

	/**
	 * @return The product name used for unlocking the game.
	 */
	public String getGameUnlockProductName() {
		return DEFAULT_PRODUCT_UNLOCK;
	}

	/**
	 * @return The current game regime that decides whether it is in limited demo mode or has unlimited features.
	 */
	public GameRegime getGameRegime() {
		// Unless overridden, the game always runs in demo mode.
		return GameRegime.DEMO;
	}
}
