package smc.ext;

/**
 * Asks the device its KVM type; 20 is a blade chassis. The question runs in the background, so a
 * device that does not answer delays nothing: the type stays 0 until an answer comes.
 */
public class KVMType {
	/**
	 * volatile, so callers see the value the background thread writes.
	 */
	private volatile int type = 0;

	public void init(final String host, final String user, final String password) {
		Thread t = new Thread("KVMType") {
			public void run() {
				try {
					type = Integer.parseInt(BladeKVMSwitch.request(host, user, password, "/kvm/type").trim());
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so a request that hangs does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public int getKVMType() {
		return type;
	}
}
