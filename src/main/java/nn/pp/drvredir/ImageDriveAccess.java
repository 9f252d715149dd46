/*
 * Serves an image file sector by sector through a RandomAccessFile, opened read-write only when
 * write support is asked for. The name and length set the type and sector size. The sector count
 * is the length divided by the sector size, so a trailing partial sector is not counted.
 */
package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An image file as redirected medium: a CD image (.iso, 2048 byte sectors), or a floppy or
 * removable disk image (512 byte sectors).
 */
class ImageDriveAccess extends DriveAccess {
	/**
	 * 2880 KiB: a file up to this size counts as a floppy, and a larger one as a removable disk.
	 */
	static final long MAX_FLOPPY_SIZE = 2880 * 1024;

	private RandomAccessFile file;
	private int type;
	private int sectorSize;
	private int sectorNo;

	ImageDriveAccess(File image, boolean write) throws IOException {
		file = new RandomAccessFile(image, write ? "rw" : "r");
		if (image.getName().toLowerCase().endsWith(".iso")) {
			type = MSPProto.MSP_DISC_TYPE_CDROM;
			sectorSize = 2048;
		} else {
			type = file.length() <= MAX_FLOPPY_SIZE ? MSPProto.MSP_DISC_TYPE_FLOPPY : MSPProto.MSP_DISC_TYPE_REMOVABLE;
			sectorSize = 512;
		}
		sectorNo = (int) (file.length() / sectorSize);
	}

	public int getMSPDriveType() {
		return type;
	}

	public int getSectorSize() {
		return sectorSize;
	}

	public int getSectorNo() {
		return sectorNo;
	}

	public synchronized int readCDSectors(long start, int count, byte[] buf) throws IOException {
		// The byte offset is start times the sector size. For example, sector 10 of an ISO starts
		// at 20480, and count 2 reads 4096 bytes.
		file.seek(start * sectorSize);
		file.readFully(buf, 0, count * sectorSize);
		return count;
	}

	public synchronized int writeCDSectors(long start, int count, byte[] buf) throws IOException {
		file.seek(start * sectorSize);
		file.write(buf, 0, count * sectorSize);
		return count;
	}

	void close() {
		try {
			file.close();
		} catch (IOException e) {
		}
	}
}
