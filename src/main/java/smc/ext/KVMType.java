package smc.ext;

/**
 * Asks the device its KVM type; 20 is a blade chassis.
 */
public class KVMType {
	private int type = 0;

	public void init(String host, String user, String password) {
	}

	public int getKVMType() {
		return type;
	}
}
