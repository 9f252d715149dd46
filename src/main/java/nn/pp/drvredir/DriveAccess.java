/*
 * Sector-level access to a shared medium: its drive type for the protocol, its sector size and
 * count, and reads and writes of whole sectors by sector number.
 */
package nn.pp.drvredir;

import java.io.IOException;

/**
 * A redirected medium, read and written in sectors.
 */
public abstract class DriveAccess {
	public abstract int getMSPDriveType();

	public abstract int getSectorSize();

	public abstract int getSectorNo();

	public abstract int readCDSectors(long start, int count, byte[] buf) throws IOException;

	public abstract int writeCDSectors(long start, int count, byte[] buf) throws IOException;

	abstract void close();
}
