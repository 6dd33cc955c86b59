/*
 * Turns a stream of controller reports from a Bluetooth device into button and axis state, and
 * broadcasts that state after every read. A thread runs run(), which enters readLoop(). Each read
 * fills an unsigned int buffer, and parsePacket() decodes it into the shared buttons, axes and
 * hatchange fields. The loop then rebuilds a text snapshot and sends the reused broadcast intent.
 * It lasts while both isRunning and driverStarted are true; terminateStopDriver() or repeated
 * failures end it, and too many failures also announce the disconnect and close the stream.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

public class GamesirDataParser implements Runnable {
	
	public static final String DRIVER_NAME = "HID.";
	public static final String DISPLAY_NAME = "Wiimote (HID)";

	/**
	 * Bitmask of the last hat position decoded from a 0xC4 report: bits 0 to 3 drive buttons[10]
	 * to buttons[13], and a diagonal sets two bits.
	 */
	public int hatchange;
	/**
	 * Indexes 0-3 hold sticks in -1..1, 4-5 triggers in 0..1, and 6-7 the hat as -1, 0 or 1; the
	 * whole array is sent as the KEY_3D extra.
	 */
	float[] axes = new float[8];
	/**
	 * Each slot is 0 or 1, and the array is sent as the KEY_CODE extra. Slot 16 is set both by the
	 * 0x12 report and by bit 4 of buf[9] in the 0xC4 report, so whichever report came last decides
	 * it.
	 */
	int[] buttons = new int[17];
	private String stateText = "";
	private StringBuilder textBuilder = new StringBuilder();

	private InputStream inputStream;

	/**
	 * Starts false; readLoop() sets it true itself, and terminateStopDriver() clears it so the
	 * loop exits once its current read returns.
	 */
	private volatile boolean driverStarted = false;

	public volatile boolean isRunning = true;
	boolean enabled =true;

	private BluetoothDevice device;

	private Context context;

	/**
	 * Built once here and reused for every packet, with its extras overwritten each time.
	 */
	private Intent broadcastIntent;

	public GamesirDataParser(BluetoothDevice device, InputStream inputStream, Context context) {
		super();
		this.device = device;
		this.inputStream = inputStream;
		this.context = context;
		broadcastIntent = new Intent();
		broadcastIntent.setAction("KEY_CODE_FROM_SERVICE_SDK");
	}

	/**
	 * Maps a byte 0..255 to about -1..1 by (value-128)/128, snapping values near the ends to ±1
	 * and values inside ±0.02 to 0. Example: 255 gives 0.992, snapped to 1; 2 gives -0.984,
	 * snapped to -1; 130 gives 0.016, snapped to 0; 131 gives 0.023 and stays.
	 */
	private float normalizeAxis(int value) {
		float tmpAxisValue = (value - 128.0F) / 128.0F;
		if (tmpAxisValue < -0.98) {
			tmpAxisValue = -1;
		}

		if (tmpAxisValue > 0.98) {
			tmpAxisValue = 1;
		}

		if ((tmpAxisValue > -0.02) && (tmpAxisValue < 0.02)) {
			tmpAxisValue = 0;
		}

		return tmpAxisValue;
	}

	private String getDriverName() {
		return DRIVER_NAME;
	}

	/**
	 * Dispatches on the report id in buf[1]. A report with any other id leaves all state
	 * unchanged, though the caller still broadcasts it.
	 */
	private void parsePacket(int[] buf) {
		switch (buf[1]) {
		// Only bit 3 of buf[2] is read here, and it sets or clears buttons[16].
		case 0x12:
			if ((buf[2] & 0b00001000) == 8) {
				if (this.buttons[16] != 1) {
					this.buttons[16] = 1;
				}
			} else if (this.buttons[16] != 0) {
				this.buttons[16] = 0;
			}
			break;
		case 0xC4:
			float[] axes_tmp = new float[8];
			axes_tmp[0] = normalizeAxis(buf[2]);
			axes_tmp[1] = normalizeAxis(buf[3]);
			axes_tmp[2] = normalizeAxis(buf[4]);
			axes_tmp[3] = normalizeAxis(buf[5]);
			axes_tmp[4] = normalizeAxis(buf[6]);
			// Triggers are forced into 0..1: anything below 0.002, which covers every raw byte
			// under 128, becomes 0. Example: 64 gives -0.5, so 0; 192 gives 0.5.
			if (axes_tmp[4] > 0.98) {
				axes_tmp[4] = 1;
			}

			if (axes_tmp[4] < 0.002) {
				axes_tmp[4] = 0;
			}

			axes_tmp[5] = normalizeAxis(buf[7]);
			if (axes_tmp[5] > 0.98) {
				axes_tmp[5] = 1;
			}

			if (axes_tmp[5] < 0.002) {
				axes_tmp[5] = 0;
			}

			this.axes[0] = axes_tmp[0];
			this.axes[1] = axes_tmp[1];
			this.axes[2] = axes_tmp[2];
			this.axes[3] = axes_tmp[3];
			this.axes[4] = axes_tmp[4];
			this.axes[5] = axes_tmp[5];

			// Bits 0, 1, 3, 4, 6 and 7 of buf[8] map in order to buttons[0] to buttons[5]; bits 2
			// and 5 are not read.
			int buttons_tmp = buf[8];
			if ((buf[8] & 0b00000001) == 1) {
				if (this.buttons[0] != 1) {
					this.buttons[0] = 1;
				}
			} else if (this.buttons[0] != 0) {
				this.buttons[0] = 0;
			}

			if ((buf[8] & 0b00000010) == 2) {
				if (this.buttons[1] != 1) {
					this.buttons[1] = 1;
				}
			} else if (this.buttons[1] != 0) {
				this.buttons[1] = 0;
			}

			if ((buf[8] & 0b00001000) == 8) {
				if (this.buttons[2] != 1) {
					this.buttons[2] = 1;
				}
			} else if (this.buttons[2] != 0) {
				this.buttons[2] = 0;
			}

			if ((buf[8] & 0b00010000) == 16) {
				if (this.buttons[3] != 1) {
					this.buttons[3] = 1;
				}
			} else if (this.buttons[3] != 0) {
				this.buttons[3] = 0;
			}

			if ((buf[8] & 0b01000000) == 64) {
				if (this.buttons[4] != 1) {
					this.buttons[4] = 1;
				}
			} else if (this.buttons[4] != 0) {
				this.buttons[4] = 0;
			}

			if ((buf[8] & 0b10000000) == 128) {
				if (this.buttons[5] != 1) {
					this.buttons[5] = 1;
				}
			} else if (this.buttons[5] != 0) {
				this.buttons[5] = 0;
			}

			// Bits of buf[9] map out of order: 0 to 6, 1 to 7, 2 to 8, 3 to 9, 4 to 16, 5 to 14, 6
			// to 15; bit 7 is not read.
			buttons_tmp = buf[9];
			if ((buttons_tmp & 0b00000001) == 1) {
				if (this.buttons[6] != 1) {
					this.buttons[6] = 1;
				}
			} else if (this.buttons[6] != 0) {
				this.buttons[6] = 0;
			}

			if ((buttons_tmp & 0b00000010) == 2) {
				if (this.buttons[7] != 1) {
					this.buttons[7] = 1;
				}
			} else if (this.buttons[7] != 0) {
				this.buttons[7] = 0;
			}

			if ((buttons_tmp & 0b00010000) == 16) {
				if (this.buttons[16] != 1) {
					this.buttons[16] = 1;
				}
			} else if (this.buttons[16] != 0) {
				this.buttons[16] = 0;
			}

			if ((buttons_tmp & 0b00000100) == 4) {
				if (this.buttons[8] != 1) {
					this.buttons[8] = 1;
				}
			} else if (this.buttons[8] != 0) {
				this.buttons[8] = 0;
			}

			if ((buttons_tmp & 0b00001000) == 8) {
				if (this.buttons[9] != 1) {
					this.buttons[9] = 1;
				}
			} else if (this.buttons[9] != 0) {
				this.buttons[9] = 0;
			}

			if ((buttons_tmp & 0b00100000) == 32) {
				if (this.buttons[14] != 1) {
					this.buttons[14] = 1;
				}
			} else if (this.buttons[14] != 0) {
				this.buttons[14] = 0;
			}

			if ((buttons_tmp & 0b01000000) == 64) {
				if (this.buttons[15] != 1) {
					this.buttons[15] = 1;
				}
			} else if (this.buttons[15] != 0) {
				this.buttons[15] = 0;
			}

			buttons_tmp = buf[10];
			// The low nibble is a hat code from 0 to 8, and codes 9 to 15 fall to default, which
			// counts as centred. Each diagonal is the OR of its two neighbours' bits: code 2 gives
			// 9 = 1|8, so buttons[10] and buttons[13] both turn on and the hat axes become (1,
			// -1).
			switch (buttons_tmp & 0b00001111) {
			case 0:
				hatchange = 0;
				axes_tmp[6] = 0;
				axes_tmp[7] = 0;
				break;
			case 1:
				hatchange = 1;
				axes_tmp[6] = 0;
				axes_tmp[7] = -1;
				break;
			case 2:
				hatchange = 9;
				axes_tmp[6] = 1;
				axes_tmp[7] = -1;
				break;
			case 3:
				hatchange = 8;
				axes_tmp[6] = 1;
				axes_tmp[7] = 0;
				break;
			case 4:
				hatchange = 10;
				axes_tmp[6] = 1;
				axes_tmp[7] = 1;
				break;
			case 5:
				hatchange = 2;
				axes_tmp[6] = 0;
				axes_tmp[7] = 1;
				break;
			case 6:
				hatchange = 6;
				axes_tmp[6] = -1;
				axes_tmp[7] = 1;
				break;
			case 7:
				hatchange = 4;
				axes_tmp[6] = -1;
				axes_tmp[7] = 0;
				break;
			case 8:
				hatchange = 5;
				axes_tmp[6] = -1;
				axes_tmp[7] = -1;
				break;
			default:
				hatchange = 0;
				axes_tmp[6] = 0;
				axes_tmp[7] = 0;
				break;
			}

			if ((hatchange & 0b00000001) == 1) {
				if (this.buttons[10] != 1) {
					this.buttons[10] = 1;
				}
			} else if (this.buttons[10] != 0) {
				this.buttons[10] = 0;
			}

			if ((hatchange & 0b00000010) == 2) {
				if (this.buttons[11] != 1) {
					this.buttons[11] = 1;
				}
			} else if (this.buttons[11] != 0) {
				this.buttons[11] = 0;
			}

			if ((hatchange & 0b00000100) == 4) {
				if (this.buttons[12] != 1) {
					this.buttons[12] = 1;
				}
			} else if (this.buttons[12] != 0) {
				this.buttons[12] = 0;
			}

			if ((hatchange & 0b00001000) == 8) {
				if (this.buttons[13] != 1) {
					this.buttons[13] = 1;
				}
			} else if (this.buttons[13] != 0) {
				this.buttons[13] = 0;
			}

			// The hat axes are copied only here because the switch above is what fills axes_tmp[6]
			// and axes_tmp[7].
			this.axes[6] = axes_tmp[6];
			this.axes[7] = axes_tmp[7];
			break;
		}
	}

	/**
	 * Runs on the calling thread until stopped. It sets driverStarted itself; without the
	 * terminateStartDriver() call the loop condition would be false and the loop would never run.
	 */
	private void readLoop() {
		GamesirBTConnector.setConnected(true);
		terminateStartDriver();
		byte[] buffer = new byte[128];
		int errorCount = 0;
		// Captured once, so the disconnect path removes the connection under the same value that
		// each broadcast sends as KEY_INDEX.
		int id = inputStream.hashCode();

		int[] buf = new int[32];

		while ((this.isRunning) && (this.driverStarted)) {
			try {
				// Reads at most 12 bytes each time; parsePacket() reads up to buf[10].
				int count = this.inputStream.read(buffer, 0, 12);
				// End of stream: the link is gone, count it as a failed read.
				if (count < 0) throw new IOException("end of stream");
				for (int k = 0; k < count; k++) {
					// Widens a signed byte to 0..255, so -1 becomes 255.
					buf[k] = buffer[k] >= 0 ? buffer[k] : buffer[k] + 256;
				}

				parsePacket(buf);
				// stateText becomes 17 button values followed by 8 axis values, each followed by a
				// comma, and the builder is emptied afterwards for reuse.
				for (int i = 0; i < buttons.length; i++) {
					textBuilder.append(buttons[i]).append(",");
				}
				for (int i = 0; i < axes.length; i++) {
					textBuilder.append(axes[i]).append(",");
				}
				stateText = textBuilder.toString();
				textBuilder.delete(0, textBuilder.length());

				broadcastIntent.putExtra("KEY_INDEX", inputStream.hashCode());
				broadcastIntent.putExtra("KEY_CODE", buttons);
				broadcastIntent.putExtra("KEY_3D", axes);

				context.sendBroadcast(broadcastIntent);
			} catch (Exception e) {
				// Any exception counts, not only I/O errors, and the count is kept for the whole
				// life of the loop, so the eleventh failure ends it.
				errorCount++;
				if (errorCount > 10) {
					// Clearing isRunning ends the loop after this iteration. The disconnect
					// broadcast carries the device under EXTRA_DEVICE.
					this.isRunning = false;
					Intent it = new Intent();
					it.setAction("ACTION_SPP_DISCONNECTED");
					it.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					context.sendBroadcast(it);
					BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(device.getAddress(), id);
					try {
						inputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

		}
	}

	@Override
	public void run() {
		readLoop();
	}

	/**
	 * Sets driverStarted to true, which the read loop needs in order to run; readLoop() calls it
	 * before the loop starts.
	 */
	public void terminateStartDriver() {
		this.driverStarted = true;
	}

	/**
	 * The flag is checked only between reads, so clearing it stops readLoop() after any pending
	 * read returns.
	 */
	public void terminateStopDriver() {
		this.driverStarted = false;
	}

}
