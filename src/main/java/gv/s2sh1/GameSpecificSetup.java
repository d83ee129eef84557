package gv.s2sh1;

import gv.s2s1.GameSpecificSetupBase;

/**
 * The game specific setup that MainMenuActivity looks up under the application id. Billing is not
 * part of this build, so it holds no public key and keeps the base's demo regime and product name.
 */
public class GameSpecificSetup extends GameSpecificSetupBase {

	@Override
	public String getBase64EncodedPublicKey() {
		return "";
	}
}
