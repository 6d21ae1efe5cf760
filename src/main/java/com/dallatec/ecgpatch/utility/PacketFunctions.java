/*
 * Builds and parses the binary ECG row packets: an instance holds one packet's fields and
 * serializes them, while the static parser turns stored bytes back into a DBModel. The builder
 * writes a "DATA" header, a padded packet ID, a flag byte whose bits announce NUS, scale/battery
 * presence and alarm byte count, then mode, alarm bits, optional scale and battery, hex time,
 * heart rate and length-prefixed ECG samples. After those come an "XTAA" block with sample width,
 * tags and note, an "XTDI" block with MAC and firmware, and a CRC over every byte before it. The
 * parser walks the same layout with a running index, using the flag byte to skip absent fields,
 * treating both marked blocks as optional and falling back to a fixed-offset legacy layout when
 * bit 7 of byte 16 is clear. addToDB stores the heart data, then sendServer builds the packet,
 * adds it to the main database and appends it to a file that already exists.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.util.Log;

import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.LibConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class that parse packet or make packet from packet fields
 */
public class PacketFunctions {
	private static final String TAG = "PacketFunctions";
	/**
	 * ECG samples, written one or two bytes each depending on sampleBytecount.
	 */
	private int[] data;
	private int mode;
	private int battery;
	/**
	 * One flag per symptom; packed eight per byte, lowest bit first, so 10 flags take 2 bytes.
	 */
	private boolean[] alarm;
	private float scale;
	private boolean NUS;
	private String note;
	private long time;
	private int HR;
	private String packetID;
	/**
	 * Sample positions written as 2-byte tags; the list size sets the tag length field.
	 */
	private ArrayList<Integer> tagIndexes;
	/**
	 * Bytes per ECG sample: 1 writes the low 8 bits of each value, any other value writes two
	 * bytes per sample.
	 */
	private int sampleBytecount;
	private LibConfig.PCB_VERSION_TYPES pcbVersion;
	private String macAddress;
	private String firmware;

	/**
	 * Marker that follows the ECG bytes; its presence tells the parser that sample width, tag and
	 * note lengths come next.
	 */
	static String EXTRA_HEADER = "XTAA";
	static byte[] EXTRA_HEADER_BYTES = { 'X', 'T', 'A', 'A' };
	//////// PARSER DEFINITIONS /////////
	static int LEN_HEADER = 4; // "DATA"
	static int LEN_PACKETID = 12;   	// packetID
	/**
	 * Bit 7 marks the current format, bit 6 NUS, bit 5 scale present, bit 4 battery present, and
	 * the low 4 bits hold the alarm byte count.
	 */
	static int LEN_VERSION_INFO = 1;   	// version, NUS, scale and battery flags, alarm byte count
	static int LEN_MODE = 1;
	static int LEN_ALARM = 2;

	static int LEN_SCALE = 4;
	static int LEN_BATTERY = 2;
	/**
	 * Written with "%016x", so 1000 becomes "00000000000003e8" and is read back with
	 * Long.parseLong in base 16.
	 */
	static int LEN_TIME = 16; // time as 16 hex characters
	static int LEN_HR = 1; // HR length

	static int LEN_VALUE_LEN = 2; //value length
	static int LEN_EXTRA_HEADER = EXTRA_HEADER.length();
	static int LEN_SAMPLE_BYTE_COUNT = 2;   // Number of bytes per ECG sample
	static int LEN_TAG_LEN = 2;   // short
	static int LEN_NOTE_LEN = 2;   // short


	/**
	 * Marker of the device info block that holds the 6 MAC bytes, a firmware length byte and the
	 * firmware bytes.
	 */
	static String HEADER_DEVICE_INFO = "XTDI";
	static byte[] HEADER_DEVICE_INFO_BYTES = { 'X', 'T', 'D', 'I' };
	//OPTIONALS
	static int LEN_HEADER_DEVICE_INFO = HEADER_DEVICE_INFO.length();
	static int LEN_MACADDRESS = 6;
	static int LEN_FWVERSION_BYTES_SIZE = 1;

	static int LEN_CRC = 2;
	//PER item
	static int LEN_PER_TAG_BYTE_LEN = 2; // short

	// Sum of all fixed field lengths, only used for logging
	int fixedFieldsLength = PacketFunctions.LEN_HEADER + PacketFunctions.LEN_PACKETID + PacketFunctions.LEN_VERSION_INFO
			+ PacketFunctions.LEN_MODE + PacketFunctions.LEN_ALARM + PacketFunctions.LEN_SCALE
			+ PacketFunctions.LEN_BATTERY + PacketFunctions.LEN_TIME + PacketFunctions.LEN_HR
			+ PacketFunctions.LEN_VALUE_LEN + PacketFunctions.LEN_EXTRA_HEADER + PacketFunctions.LEN_SAMPLE_BYTE_COUNT
			+ PacketFunctions.LEN_TAG_LEN + PacketFunctions.LEN_NOTE_LEN + PacketFunctions.LEN_HEADER_DEVICE_INFO
			+ PacketFunctions.LEN_MACADDRESS + PacketFunctions.LEN_FWVERSION_BYTES_SIZE + PacketFunctions.LEN_CRC;


	/**
	 * Keeps the caller's array and list references as they are, so changes the caller makes later
	 * appear in packets built afterwards; macAddress and firmware are read only when a packet is
	 * built.
	 */
	public PacketFunctions (int[] data, boolean NUS, String note,  int mode, boolean alarm[], float scale, int battery, int heartRate, String packetID, long time, ArrayList<Integer> tagIndexes, int sampleBytecount, LibConfig.PCB_VERSION_TYPES pcbVersion, String macAddress, String firmware)
	{
		this.data = data;
		this.mode = mode;
		this.alarm = alarm;
		this.scale = scale;
		this.battery = battery;
		this.NUS = NUS;
		this.note = note;
		this.time = time;
		this.HR = heartRate;
		this.packetID = packetID;
		this.tagIndexes = tagIndexes;
		this.sampleBytecount = sampleBytecount;
		this.pcbVersion = pcbVersion;
		this.macAddress = macAddress;
		this.firmware = firmware;
	}

	/**
	 * Decides both whether scale and battery bytes are written and whether flag bits 5 and 4 are
	 * set, so the two always agree; PCB_9 and PCB_8_ed packets carry neither field.
	 */
	boolean needToBatteryScale()
	{
		return pcbVersion != LibConfig.PCB_VERSION_TYPES.PCB_9 && pcbVersion != LibConfig.PCB_VERSION_TYPES.PCB_8_ed;
	}


	/**
	 * Add Row Packet to Database and to the given file
	 */
	public void addToDB(Context context, File file)
	{
		// The heart data row is stored before the packet is built; both use the same time value.
		HRDatabase.addRowPacket(new HRModel(mode, alarm, time, note, HR, scale, battery), context);
		sendServer(context, this.time, this.data, this.tagIndexes, file);
	}

	/**
	 * Returns the DBModel even when parsing fails part way: any exception is recorded and the
	 * fields set before it stay, the rest keep their defaults. Real-format offsets follow the
	 * running index, e.g. header 0-3, packet ID 4-15, flag byte 16, mode 17, alarm bytes from 18.
	 */
	public static DBModel PacketParser(int id, long time, byte[] buf )
	{
		Log.d(TAG, "**************** pars START ****************" );

		int buflen = buf.length;
		DBModel dbModel = new DBModel();
		dbModel.setID(id);

		try {

			String packetHeaderType = new String(ArrayUtils.subarray(buf, 0, LEN_HEADER), StandardCharsets.UTF_8);
			Log.d(TAG, "packetHeader: " + packetHeaderType );
			int curIndex1 = LEN_HEADER ;

			{
				// Byte 16 follows the 4-byte header and 12-byte packet ID; the builder always sets
				// bit 7 there, so a clear bit selects the legacy fixed layout.
				boolean legacy_packet = (buf[16] & 0x80 ) == 0;
				if(legacy_packet)
				{
					// Legacy layout: time text at 18-33, HR at 34, a 2-byte signal length at 35,
					// one-byte samples from 37, then 100 note bytes.
					int signalTotalLen = UtilityFunctions.bytesToShortBigEndian(buf, 35);
					int [] signals = new int [signalTotalLen];
					for(int i = 0; i < signals.length; i++)
					{
						signals[i] = buf[i + 37] & 0xFF;

					}

					// Logs the signal as 10 rows of signalTotalLen/10 values; with 95 samples that
					// is 10 rows of 9, and the last 5 are not logged.
					for (int i = 0; i < 10; i++)
					{
						String ss = "";
						for( int j = 0; j < signalTotalLen/10; j++)
						{
							ss += signals[i *signalTotalLen/10 +j] + ",";
						}
						Log.d(TAG, "signal " + i +" : " + ss);
					}

					dbModel.setTime( Long.parseLong( new String(buf, 18, 16, "UTF-8"), 16));
					dbModel.setEcgSignal(signals);
					// Reads exactly 100 bytes; if the buffer ends sooner the String constructor
					// throws, leaving time and signal set but mode, HR and tags unset.
					dbModel.setNote(new String(buf, 37 + signalTotalLen, 100, "UTF-8").trim());
					dbModel.setMode( buf[16]);
					dbModel.setHR( UtilityFunctions.CastByteToInt( buf[34]));
					dbModel.setTagIndexes( new ArrayList<Integer>());
					dbModel.setSampleByteCount(1);

				}
				else // Real
				{

					String packetID = new String(ArrayUtils.subarray(buf, curIndex1, curIndex1 + LEN_PACKETID ), StandardCharsets.UTF_8);
					dbModel.setPacketID( packetID );
					int curIndex2 = curIndex1 + LEN_PACKETID ;
					Log.d(TAG, "pars2 - pID: " + packetID + ", curIndex1: " + curIndex2);

					///////////
					boolean NUS = (buf[curIndex2] & 0x40) != 0; // bit 0100_0000
					dbModel.setNUS( NUS );
					boolean scaleFlag = (buf[curIndex2] & 0x20) != 0; //bit 0010_0000
					boolean hasBatteryFlag = (buf[curIndex2] & 0x10) != 0; //bit 0001_0000
					int alarmLen = buf[curIndex2] & 0xF; // bit 0000_1111
					int curIndex3 = curIndex2 + LEN_VERSION_INFO ;
					Log.d(TAG, "pars3 - hasScale: " + scaleFlag+ ",  hasBattery: " + hasBatteryFlag + ",  alarm Len : " + alarmLen + ",  curIndex3: " + curIndex3);

					///////////
					byte mode = buf[curIndex3];
					dbModel.setMode( mode);
					int curIndex4 = curIndex3 + LEN_MODE ;
					Log.d(TAG, "pars4 - mode byte: " + (mode & 0xFF) + ", curIndex4: " + curIndex4);

					///////////
					byte alarmByte[] = new byte[alarmLen];
					// The alarm byte count comes from the low 4 bits of the flag byte rather than
					// from LEN_ALARM.
					System.arraycopy (buf, curIndex4,   alarmByte, 0,   alarmLen );
					boolean[] alarm = byteToBoolean(alarmByte);
					dbModel.setAlarm( alarm );
					int curIndex5 = curIndex4 + alarmLen;
					Log.d(TAG, "pars5 - alarm byte: " + Arrays.toString(alarmByte) + ", curIndex5: " + curIndex5);

					///////////
					byte scaleByte[] = null;
					int curIndex6 = curIndex5;
					// With the scale flag clear, no bytes are consumed and the scale defaults to
					// 1.
					if (scaleFlag) {
						scaleByte = new byte[LEN_SCALE];
						System.arraycopy (buf, curIndex5, scaleByte, 0, LEN_SCALE);
						float scaleVal = UtilityFunctions.bytesToFloat(scaleByte, 0);
						dbModel.setScale( scaleVal );
						curIndex6 += LEN_SCALE;
						Log.d(TAG, "pars6 - scaleByte: " + Arrays.toString(scaleByte) + ",  scaleVal: " + scaleVal + ", curIndex6: " + curIndex6);
					}
					else
						dbModel.setScale(1f);

					///////////
					byte batteryByte[] = null;
					int curIndex7 = curIndex6;
					// With the battery flag clear, no bytes are consumed and the battery defaults
					// to Battery.CoinCellMaxVoltage.
					if (hasBatteryFlag) {
						batteryByte = new byte[LEN_BATTERY];
						System.arraycopy (buf, curIndex6, batteryByte, 0,  LEN_BATTERY);
						short battery = UtilityFunctions.bytesToShort( batteryByte, 0 );
						dbModel.setBattery( battery );
						curIndex7 += LEN_BATTERY;
						Log.d(TAG, "pars7 - batteryByte: " + Arrays.toString(batteryByte) + ", batteryVal: " + battery + ", curIndex7: " + curIndex7);
					}
					else
						dbModel.setBattery( Battery.CoinCellMaxVoltage);

					///////////
					String sTime = new String(buf, curIndex7, LEN_TIME, "UTF-8");
					long nTime = Long.parseLong(sTime, 16);
					dbModel.setTime( nTime );
					int curIndex8 = curIndex7 + LEN_TIME;
					Log.d(TAG, "pars8 - time string : " + com.kc.heartlogic.Utils.UtcInstantToDateString( nTime, "yyyy-MM-dd HH:mm:ss") + ", curIndex8: " + curIndex8);

					///////////
					final byte heartrate = buf[curIndex8];
					dbModel.setHR(UtilityFunctions.CastByteToInt(heartrate));
					int curIndex9 = curIndex8 + LEN_HR;
					Log.d(TAG, "pars9 - HR: " + dbModel.getHR() + ", curIndex9: " + curIndex9);

					///////////
					short signalLen = UtilityFunctions.bytesToShortBigEndian(buf, curIndex9);
					int curIndex10 = curIndex9 + LEN_VALUE_LEN ;
					Log.d(TAG, "pars10 - signalLen: " + signalLen + ", curIndex10: " + curIndex10);

					///////////
					int signalBytesStartIndex = curIndex10;
					// The signal bytes are only skipped here; they are decoded once the marker
					// check below has fixed the sample width.
					int curIndex11 = signalBytesStartIndex + signalLen ;
					Log.d(TAG, "pars11 - signalBytesStartIndex: " + curIndex10 + ", curIndex11: " + curIndex11);


					///////////
					boolean isNewFormat= false;
					try{
						// Reads at most 4 bytes so a packet that ends right after the signal still
						// compares cleanly; if signalLen points past the buffer the count goes
						// negative, the String constructor throws, and isNewFormat stays false.
						int expectedRemainingDataCount = buflen - curIndex11;
						int remainingDataCount = Math.min(LEN_EXTRA_HEADER, expectedRemainingDataCount);
						String extraVal = new String(buf, curIndex11, remainingDataCount, "UTF-8").trim();
						Log.d(TAG, "pars12_0 - extraVal: " + extraVal );
						isNewFormat = extraVal.equals(EXTRA_HEADER);
					}
					catch ( Exception e){
						e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
					}

					///////////
					int curIndex17;
					if(isNewFormat)
					{
						int curIndex12 = curIndex11 + LEN_EXTRA_HEADER;
						Log.d(TAG, "pars12 - curIndex12: " + curIndex12);

						// Sample width in bytes per sample, e.g. 2 with signalLen 200 yields 100
						// samples.
						int sampleByteLength = UtilityFunctions.bytesToShortBigEndian(buf, curIndex12);
						dbModel.setSampleByteCount(sampleByteLength);

						int curIndex13 = curIndex12 + LEN_SAMPLE_BYTE_COUNT ;
						Log.d(TAG, "pars13 - sampleByteLength:" + sampleByteLength + ", curIndex13: " + curIndex13);

						dbModel.setEcgSignal(getEcgSignalFromBLEData(buf, signalBytesStartIndex, signalLen, sampleByteLength));
						Log.d(TAG, "pars13_1 - setEcgSignal - signalBytesStartIndex: " + signalBytesStartIndex + ",  signalLen: " + signalLen + ",  sampleByteLength: " + sampleByteLength);

						///////////
						byte tagBytes1[] = new byte[LEN_TAG_LEN]; // tag.len :2
						System.arraycopy (buf, curIndex13, tagBytes1, 0, LEN_TAG_LEN );
						short tagBytesLen = UtilityFunctions.bytesToShortBigEndian( tagBytes1, 0);
						int curIndex14 = curIndex13 + LEN_TAG_LEN ;
						Log.d(TAG, "pars14 - tagBytesLen: " + tagBytesLen + ", curIndex14: " + curIndex14);

						///////////
						byte noteLenBytes[] = new byte[LEN_NOTE_LEN];
						System.arraycopy (buf, curIndex14, noteLenBytes, 0, LEN_NOTE_LEN);
						short noteLen = UtilityFunctions.bytesToShortBigEndian(noteLenBytes, 0);
						int curIndex15 = curIndex14 + LEN_NOTE_LEN ;
						Log.d(TAG, "pars15 - noteLen: " + noteLen + ", curIndex15: " + curIndex15);

						///////////
						ArrayList<Integer> tagList = new ArrayList<>();
						int tagBytesStartIndex = curIndex15;
						String tags = "";
						// Each tag takes 2 bytes, so tagBytesLen 6 reads 3 tags; an odd length
						// drops the last byte from the tag count.
						for (int t = 0; t < (tagBytesLen/ LEN_PER_TAG_BYTE_LEN);t++) {
							short tag = UtilityFunctions.bytesToShortBigEndian(buf, tagBytesStartIndex);
							tagList.add(Integer.valueOf(tag) );
							tagBytesStartIndex += LEN_PER_TAG_BYTE_LEN;
							tags += tag + ",";
						}
						dbModel.setTagIndexes( tagList );
						int curIndex16 = tagBytesStartIndex ;
						Log.d(TAG, "pars16 - Tags:" + tags + ", curIndex16: " + curIndex16);

						///////////
						int noteStartIndex2 = tagBytesStartIndex ;
						// The note length is clamped to the bytes left, so a short buffer yields a
						// shorter note rather than an exception.
						String noteVal = new String(buf, noteStartIndex2, Math.min(noteLen, buflen - noteStartIndex2), "UTF-8").trim();
						dbModel.setNote(noteVal);
						curIndex17 = noteStartIndex2+Math.min(noteLen, buflen - noteStartIndex2) ;
						Log.d(TAG, "pars17 - noteStr:" + noteVal + ", curIndex17: " + curIndex17);
					}
					else // old format
					{
						// Without the marker, samples are one byte each, there are no tags, and up
						// to 100 bytes after the signal are taken as the note.
						dbModel.setSampleByteCount(1);

						dbModel.setEcgSignal(getEcgSignalFromBLEData(buf, signalBytesStartIndex, signalLen, 1));

						dbModel.setTagIndexes( new ArrayList<Integer>());

						int remining = Math.min(100, buflen - curIndex11);
						dbModel.setNote(new String(buf, curIndex11, remining, "UTF-8").trim());
						curIndex17 = curIndex11+ remining;
					}
					int curIndex18 = curIndex17;
					// optional device info block
					try{
						// isNewFormat is reused to mean that the "XTDI" device block follows; on a
						// short or overrun buffer it ends false and the block is skipped.
						final int remainingDataCount = Math.min(LEN_HEADER_DEVICE_INFO, buflen - curIndex18);
						String extraVal = new String(buf, curIndex18, remainingDataCount, "UTF-8").trim();
						Log.d(TAG, "pars18_0 - extraVal: " + extraVal );
						isNewFormat = extraVal.equals(HEADER_DEVICE_INFO);
					}
					catch ( Exception e){
						e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
						isNewFormat = false;
					}
					if(isNewFormat)
					{
						int curIndex19 = curIndex18 + LEN_HEADER_DEVICE_INFO;
						Log.d(TAG, "pars18 - curIndex18: " + curIndex19);


						byte[] macAddressBytes = new byte[LEN_MACADDRESS];
						System.arraycopy (buf, curIndex19, macAddressBytes, 0, LEN_MACADDRESS);
						// The 6 MAC bytes are turned into text by ArrayListHelper before storing.
						final String macStr = ArrayListHelper.ArrayToString(macAddressBytes, true);
						dbModel.setMacAddress(macStr);
						int curIndex20 = curIndex19 + LEN_MACADDRESS ;
						Log.d(TAG, "pars19 - MacAddress: " + macStr + ", curIndex19: " + curIndex20);

						// fwLen is a byte; if it comes out negative, allocating fwBytes throws and
						// the outer catch leaves the MAC set but no firmware.
						byte fwLen = UtilityFunctions.CastByte(buf[curIndex20]);
						int curIndex21 = curIndex20 + LEN_FWVERSION_BYTES_SIZE ;
						Log.d(TAG, "pars20 - fwLen: " + fwLen + ", curIndex20: " + curIndex21);

						byte[] fwBytes = new byte[fwLen];
						System.arraycopy (buf, curIndex21, fwBytes, 0, fwBytes.length);
						String fwStr = new String(fwBytes, StandardCharsets.UTF_8);
						dbModel.setFirmware(fwStr);
						int curIndex22 = curIndex21 + fwLen ;
						Log.d(TAG, "pars21 - firmware: " + fwStr + ", curIndex20: " + curIndex22);

					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
		}
		Log.d(TAG, "**************** pars END ****************" );

		return dbModel;
	}

	/**
	 * The packet is always built without the blank key flag; a database failure is recorded and
	 * does not stop the file write.
	 */
	public void sendServer(Context context, long time, int[] data, ArrayList<Integer> tagIndexes, File file) {

		byte[] packet = makePacketFromData(context, time, data, tagIndexes, false);

		try {
			Log.d(TAG, "UTF-8 send2Server packetLen: " + packet.length + ";");

			MainDatabase.addRowPacket(new RowPacketModel(time, packet, false), context);
		} catch (Exception e) {
			e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Appends only to a file that already exists; a null or missing file skips the write.
		if(file != null && file.exists())
		{
			try{
				// Opened in append mode so successive packets accumulate; the stream is closed in
				// finally even when the write fails.
				FileOutputStream fos = new FileOutputStream(file, true);
				try{
					fos.write(packet);
					Log.d(TAG, "data wrote at :" + file.getAbsolutePath());
				}
				catch (Exception e){
					e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
				}
				finally {
					fos.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
			}

		}
	}

	/**
	 * Create Packet With or Without Tag array.
	 */
	public byte[] makePacketFromData(Context context, long time, int[] ecgData, ArrayList<Integer> tagIndexes
			, boolean addBlankKey) {

		Log.d(TAG, "**************** makePacketFromData START ****************");

		Log.d(TAG, "makePacketFromData - alarm.length: " + alarm.length);
		// The same ceil(alarm.length / 8) value is encoded in the flag byte, so the parser reads
		// back exactly these alarm bytes.
		final int alarmByteLen = getAlarmByteLen();
		Log.d(TAG, "makePacketFromData - alarmByteLen: " + alarmByteLen);

		byte [] noteBytes = new byte[0];
		try {
			// A null note becomes zero bytes, so the note length field is 0 and no note bytes
			// follow.
			noteBytes = note == null? new byte[0] : note.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
		}
		Log.d(TAG, "makePacketFromData - noteBytes.length: " + noteBytes.length);

		///////
		int ecgByteLen = ecgData.length * sampleBytecount;
		// The buffer is sized up front from the same field lengths the writes below use, so every
		// index stays inside it; the firmware length counts characters.
		int dataByteLen = getPacketLength(ecgByteLen, alarmByteLen, tagIndexes.size() *  LEN_PER_TAG_BYTE_LEN, noteBytes.length, firmware.length());
		byte[] dataByte = new byte[dataByteLen];

		////////////////////////////////////////////
		Log.d(TAG, "makePacketFromData - dataByte.len: " + dataByteLen + ", ecgData.length: " + ecgData.length  +
				",  this.packetID: " + this.packetID);

		// On any exception the error is recorded and the buffer is returned as far as it was
		// filled, with the remaining bytes, including the CRC, left zero.
		try {
			int curIndex1 = 0;
			byte[] HeaderBytes = { 'D', 'A', 'T', 'A'};
			System.arraycopy (HeaderBytes, 0, dataByte, curIndex1, LEN_HEADER );
			curIndex1 += LEN_HEADER;
			// "%12s" pads the ID on the left with spaces to 12 characters; only the first 12 bytes
			// are copied, so a longer ID is cut.
			byte[] packetIDBytes = String.format("%" + LEN_PACKETID +"s", this.packetID).getBytes("UTF-8");
			System.arraycopy (packetIDBytes, 0, dataByte, curIndex1, LEN_PACKETID);
			//////////////////////////
			curIndex1 += LEN_PACKETID;
			int curIndex2 = curIndex1 + 1;
			// The flag byte must reflect the same needToBatteryScale result and alarm length used
			// for the fields that follow, or the parser misplaces every later offset.
			dataByte[curIndex1] = getAuxiliaryByte(NUS, addBlankKey);
			//////////////////////////
			int curIndex3 = curIndex2 + 1;
			dataByte[curIndex2] = UtilityFunctions.CastByte(mode);
			//////////////////////////
			int curIndex4 = curIndex3;
			System.arraycopy (booleanToByte(alarm), 0, dataByte, curIndex3, alarmByteLen);
			curIndex4 += alarmByteLen;
			Log.d(TAG, "makePacketFromData - alarmByteLen:" + alarmByteLen + ", curIndex1: " + curIndex4);
			/////////////////////////////
			int curIndex5 = curIndex4;
			// Scale (4 bytes) and battery (2 bytes) are written only when the flag byte says so;
			// the parser reads battery with UtilityFunctions.bytesToShort to match shortToBytes
			// here.
			if (needToBatteryScale()) {
				System.arraycopy (UtilityFunctions.floatToBytes(scale), 0, dataByte, curIndex4, LEN_SCALE);
				curIndex5 += LEN_SCALE ;
				Log.d(TAG, "makePacketFromData - curIndex2: " + curIndex5);

				System.arraycopy (UtilityFunctions.shortToBytes((short) battery), 0, dataByte, curIndex5, LEN_BATTERY);
				curIndex5 += LEN_BATTERY + 0;
				Log.d(TAG, "makePacketFromData - curIndex3: " + curIndex5);
			}
			////////////////////////////////////////////

			// time as 16 hex characters
			byte[] timeSt = String.format("%016x", time).getBytes("UTF-8");
			System.arraycopy ( timeSt, 0, dataByte, curIndex5, LEN_TIME);
			int curIndex7 = curIndex5 + LEN_TIME;
			Log.d(TAG, "makePacketFromData - curIndex4: " + curIndex7);
			dataByte[curIndex7] = UtilityFunctions.CastByte(HR);
			int curIndex8 = curIndex7+1;
			Log.d(TAG, "makePacketFromData - curIndex5: " + curIndex8);
			Log.d(TAG, "t:" +String.format("%016x", time) + " - tUTF8Len: " + String.format("%016x", time).getBytes("UTF-8").length + " - time : " + time + " HR: " + HR );

			// The ECG byte length is written high byte first in two bytes; e.g. 300 samples at 2
			// bytes give 600, written as 0x02, 0x58.
			int ecgBytesLen = ecgData.length * sampleBytecount;
			int curIndex9 = curIndex8 + 1;
			dataByte[curIndex8] = UtilityFunctions.CastByte((ecgBytesLen >> 8) & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex6: " + curIndex9);

			int curIndex10 = curIndex9 + 1;
			dataByte[curIndex9] = (byte) (ecgBytesLen & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex7: " + curIndex10);

			// add ecgByte to array
			int curIndex11 = curIndex10;
			// One-byte mode keeps only the low 8 bits of each value, e.g. 300 is written as 44;
			// the parser reads it back unsigned.
			if (sampleBytecount == 1) {
				for (int e = 0; e < ecgData.length; e++) {
					dataByte[curIndex11] = (byte) ecgData[e];
					curIndex11++;
				}
			} else {
				for (int e = 0; e < ecgData.length; e++) {
					byte[] ecgBytes = UtilityFunctions.shortBigEndianToBytes((short) ecgData[e]);
					dataByte[curIndex11] = ecgBytes[0];
					curIndex11++;
					dataByte[curIndex11] = ecgBytes[1];
					curIndex11++;
				}
			}


			Log.d(TAG, "makePacketFromData - curIndex8: " + curIndex11+ ", ecgBytesLen:" + ecgBytesLen );

			int curIndex12 = curIndex11;
			// The "XTAA" marker is always written, so packets built here always take the parser's
			// extended path.
			System.arraycopy (EXTRA_HEADER_BYTES, 0, dataByte, curIndex12, LEN_EXTRA_HEADER );
			curIndex12 += LEN_EXTRA_HEADER ;
			Log.d(TAG, "makePacketFromData - curIndex9: " + curIndex12);

			curIndex10 = curIndex12 +1;
			// Sample width, tag byte length and note byte length follow as three 2-byte values,
			// each high byte first, in the order the parser reads them.
			dataByte[curIndex12] = UtilityFunctions.CastByte(((short) sampleBytecount >> 8) & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex10: " + curIndex10);
			curIndex11 = curIndex10 +1;
			dataByte[curIndex10] = (byte) ((short) sampleBytecount & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex10: " + curIndex11);
			curIndex12 = curIndex11 +1;
			dataByte[curIndex11] = UtilityFunctions.CastByte(((tagIndexes.size() * LEN_PER_TAG_BYTE_LEN) >> 8) & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex11: " + curIndex12);
			curIndex11 = curIndex12 +1;
			dataByte[curIndex12] = (byte) ((tagIndexes.size() * LEN_PER_TAG_BYTE_LEN) & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex11: " + curIndex11);
			curIndex12 = curIndex11 +1;
			dataByte[curIndex11] = UtilityFunctions.CastByte((noteBytes.length >> 8) & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex15: " + curIndex12);
			curIndex11 = curIndex12 +1;
			dataByte[curIndex12] = (byte) (noteBytes.length & 0xFF);
			Log.d(TAG, "makePacketFromData - curIndex15: " + curIndex11);


			// add tagBytes to array
			int curIndex13 = curIndex11;
			// Each tag is written as two bytes, high then low, so a tag of 300 becomes 0x01, 0x2C;
			// the two shorts below only feed the log.
			for (int t = 0; t < tagIndexes.size(); t++) {

				byte bh = UtilityFunctions.CastByte((tagIndexes.get(t) >> 8) & 0xFF);
				byte bl =               (byte) (tagIndexes.get(t) & 0xFF);

				dataByte[curIndex13] = bh;
				curIndex13++;
				Log.d(TAG, "makePacketFromData - curIndex13, " + curIndex13 + ", t:" + t);
				dataByte[curIndex13] = bl;
				curIndex13++;

				short blh = UtilityFunctions.bytesToShortBigEndian(new byte[]{ bh, bl}, 0);
				short  tag2= UtilityFunctions.bytesToShort(new byte[]{ bh, bl}, 0);


				Log.d(TAG, "makePacketFromData - checkTagValues, " + curIndex13 + ", tagIndexes[" + t + "]:" + tagIndexes.get(t) + " - bl: " +  bh  + " - bh: " + bl + " - blh: " +  blh+ " - tag2: " +  tag2 );

			}
			int curIndex14 = curIndex13;

			// OPTIONAL //////////////////////
			System.arraycopy(noteBytes, 0, dataByte, curIndex14, noteBytes.length );
			curIndex14 += noteBytes.length;
			Log.d(TAG, "makePacketFromData - curIndex11: " + curIndex14 + " - for Note: " +  (note == null?"*NULL*" : note));

			////////////////////////////////////////////
			////////////////////////////////////////////
			int curIndex15 = curIndex14;
			System.arraycopy (HEADER_DEVICE_INFO_BYTES, 0, dataByte, curIndex15, LEN_HEADER_DEVICE_INFO );
			curIndex15 += LEN_HEADER_DEVICE_INFO;
			Log.d(TAG, "makePacketFromData - curIndex12: " + curIndex15);

			byte[] macAddressBytes = new byte[LEN_MACADDRESS];
			try{
				// Parses a colon-separated hex MAC such as "AA:BB:CC:DD:EE:FF" into 6 bytes; a
				// null or empty value, or a parse error, leaves six zero bytes.
				if(this.macAddress!= null && this.macAddress.length() > 0)
				{
					final String[] split = this.macAddress.trim().split(":");
					byte[] macBytes = new byte[split.length];
					for (int i = 0; i < split.length; i++)
						macBytes[i] = UtilityFunctions.CastByte(Integer.parseInt(split[i], 16));
					Log.d(TAG, "macAddress: " + macAddress + ", macBytes: " + Arrays.toString(macBytes));

					// Fewer than 6 parts are right-aligned with zero bytes in front, e.g. "0A:0B"
					// becomes 00 00 00 00 0A 0B; more than 6 keep only the last 6.
					if(split.length < LEN_MACADDRESS)
					{
						byte[] macAddressBytesWithLeadingZeros = new byte[LEN_MACADDRESS];
						System.arraycopy(macBytes, 0, macAddressBytesWithLeadingZeros, LEN_MACADDRESS - split.length, split.length);
						macAddressBytes = macAddressBytesWithLeadingZeros;

					}
					else
						if(split.length > LEN_MACADDRESS)
					{
						byte[] macAddressBytesWithTrimmedZeros = new byte[LEN_MACADDRESS];
						System.arraycopy(macBytes, split.length - LEN_MACADDRESS, macAddressBytesWithTrimmedZeros, 0, LEN_MACADDRESS);
						macAddressBytes = macAddressBytesWithTrimmedZeros;
					}
					else
						macAddressBytes = macBytes;

					Log.d(TAG, "macBytesWithLeadingZeros: " + Arrays.toString(macBytes));
				}
			}catch (Exception e){
				e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
			}

			Log.d(TAG, "makePacketFromData - macAddressBytes.length: " + macAddressBytes.length);
			System.arraycopy (macAddressBytes, 0, dataByte, curIndex15, macAddressBytes.length );
			curIndex15 += LEN_MACADDRESS;
			Log.d(TAG, "makePacketFromData - curIndex14: " + curIndex15);

			final int fwLen = this.firmware.length();
			// The firmware length byte holds the character count of the firmware string, and
			// exactly that many bytes follow.
			dataByte[curIndex15] = UtilityFunctions.CastByte(fwLen);
			curIndex15 += LEN_FWVERSION_BYTES_SIZE;
			Log.d(TAG, "makePacketFromData - curIndex15: " + curIndex15 + " fwLen:" + fwLen + ", firmware:" + firmware);

			byte[] firmwareBytes = new byte[fwLen];
			try {
				if(this.firmware!= null && this.firmware.length() > 0)
				{
					final byte[] fwBytes = this.firmware.getBytes("UTF-8");
					Log.d(TAG, "fwBytes: " + Arrays.toString(fwBytes));


					// If the UTF-8 bytes are fewer than the character count they are right-aligned
					// behind zeros; if more, only the last fwLen bytes are kept, so the written
					// length always matches the length byte.
					if(fwBytes.length < fwLen)
					{
						byte[] fwBytesWithLeadingZeros = new byte[fwLen];
						System.arraycopy(fwBytes, 0, fwBytesWithLeadingZeros, fwLen - fwBytes.length, fwBytes.length);
						firmwareBytes = fwBytesWithLeadingZeros;

					}
					else
						if(fwBytes.length > fwLen)
					{

						byte[] fwBytesWithTrimmedZeros = new byte[fwLen];
						System.arraycopy(fwBytes,  fwBytes.length - fwLen, fwBytesWithTrimmedZeros, 0, fwLen);
						firmwareBytes = fwBytesWithTrimmedZeros;
					}
					else
						firmwareBytes = fwBytes;

				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
			}
			Log.d(TAG, "makePacketFromData - firmwareBytes.length: " + firmwareBytes.length);
			System.arraycopy (firmwareBytes, 0, dataByte, curIndex15, firmwareBytes.length );
			curIndex15 += fwLen;
			Log.d(TAG, "makePacketFromData - curIndex16: " + curIndex15);

			// The CRC covers every byte from the header through the firmware and must be computed
			// after all of them are written; it occupies the last two bytes of the buffer.
			int crc = crcDnp( ArrayUtils.subarray(dataByte, 0, curIndex15));
			dataByte[curIndex15] =  UtilityFunctions.CastByte((crc >> 8) & 0xFF);
			curIndex14 = curIndex15+1;
			Log.d(TAG, "makePacketFromData - curIndex10: " + curIndex14);
			dataByte[curIndex14] =  UtilityFunctions.CastByte((crc & 0xFF));
			Log.d(TAG, "makePacketFromData - curIndex11: " + curIndex14 + ", dataByte.length: " + dataByteLen );

			Log.d(TAG, "dataByteLen :" + dataByteLen + " crc(int:" + crc+ " - byte:[" + dataByte[curIndex15] + "," + dataByte[curIndex14] + "]) " );



			////////////////////////////////////////////
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);
		}
		Log.d(TAG, "**************** makePacketFromData END ****************" );
		return dataByte;
	}

	/**
	 * CRC-DNP of the given bytes, with the two result bytes swapped
	 */
	private int crcDnp(byte[] dataBytes)
	{
		// Starts from 0, shifts right and XORs with 0xa6bc whenever the low bit was set, once per
		// bit of each byte, then inverts the result.
		int crc = 0;
		for (byte b : dataBytes) {
			crc ^= UtilityFunctions.CastByteToInt( b);
			for (int i = 8; i != 0; i--) {
				if ((crc & 0x01) == 1) {
					crc = (crc >> 1) ^ 0xa6bc;
				}
				else {
					crc = crc >> 1;
				}
			}
		}
		int nn = ~crc;
		// The two low bytes are swapped before returning, masked so the sign bits of ~crc stay
		// out of the 16-bit result.
		return ((nn >> 8) & 0xFF) | ((nn & 0xFF) << 8);
	}


    /* **********************************************************************
    SYMPTOM array to bytes
     *********************************************************************** */

	/**
	 * @param values boolean values
	 * @return bit array, every bit holds one boolean value
	 */
	private static byte[] booleanToByte(boolean[] values) {
		Log.d(TAG, "*booleanToByte Func*");
		Log.d(TAG, "symptoms array : " + Arrays.toString(values));
		// Rounds up, so 10 values need 2 bytes and 16 values need 2 bytes; e.g. with index 0 and 9
		// true the result is [0x01, 0x02].
		int len = (values.length / 8) + (((values.length % 8) == 0) ? 0 : 1);
		byte[] bitBytes = new byte[len];
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < 8; j++) {
				if (((i * 8) + j) < values.length) {
					if (values[(i * 8) + j]) {
						bitBytes[i] |= 1 << j;
					}
				} else {
					// Returns as soon as the values run out, which also skips the final log.
					return bitBytes;
				}
			}
		}
		Log.d(TAG, "symptoms bytes : " + Arrays.toString(bitBytes));
		return bitBytes;
	}

	/**
	 * @param bytes bit array
	 * @return convert bytes to boolean values. Every bit is a row in a boolean array
	 */
	private static boolean[] byteToBoolean(byte[] bytes) {
		Log.d(TAG, "*byteToBoolean Func*");
		// The result always has one entry per symptom in SYMPTOMS_LIST, whatever the byte count;
		// bits past that count are ignored and entries beyond the bytes supplied stay false.
		int len = UtilityFunctions.SYMPTOMS_LIST.length;
		Log.d(TAG, "array byte : " + Arrays.toString(bytes));
		boolean[] array = new boolean[len];
		for (int i = 0; i < bytes.length; i++) {
			for (int j = 0; j < 8; j++) {
				if (((i * 8) + j) < len) {
					array[(i * 8) + j] = (bytes[i] & (1 << j)) != 0;
				} else {
					break;
				}
			}
		}
		return array;
	}

	private int getAlarmByteLen() {
		// Same rounding as booleanToByte, so this count matches the packed alarm array; e.g. 10
		// alarms give 2.
		int alarmByteLen = (int) Math.ceil((double) alarm.length / 8);
		Log.d(TAG, "alarm length : " + alarmByteLen);
		return alarmByteLen;
	}



	/**
	 * Bit 6 is set when either NUS or addBlankKey is true. Alarm count is masked to 4 bits, e.g.
	 * NUS with scale and 10 alarms gives 0xF2.
	 */
	private byte getAuxiliaryByte(boolean NUS, boolean addBlankKey) {
		byte auxiliaryByte = (byte)0x80; //1000_0000 bit 7 (Version)
		byte NUSByte = (NUS || addBlankKey) ? (byte)0x40 : (byte) 0x0;
		auxiliaryByte = (byte) (auxiliaryByte | NUSByte); //bit 6 (NUS)

		if(  needToBatteryScale()) {
			auxiliaryByte = (byte) (auxiliaryByte | 0x20); //bit 5 (Scale)
			auxiliaryByte = (byte) (auxiliaryByte | 0x10); //bit 4 (Battery)
		}

		int alarmLen =  (int) Math.ceil((double) alarm.length / 8);
		auxiliaryByte = (byte) (auxiliaryByte | (alarmLen & 0xF)); // (Alarm = length and content)
		Log.d(TAG, "AuxiliaryByte: " + auxiliaryByte);
		byte castAuxiliaryByte = UtilityFunctions.CastByte(auxiliaryByte);
		Log.d(TAG, "CastByte(AuxiliaryByte): " + castAuxiliaryByte);
		return castAuxiliaryByte;
	}


	/**
	 * Example: alarmLen 2 with scale and battery, 100 two-byte samples (200), 3 tags (6), a 5-byte
	 * note and a 5-character firmware give 18 + 2 + 6 + 16 + 1 + 2 + 200 + 10 + 6 + 5 + 11 + 5 + 2
	 * = 284 bytes.
	 */
	int getPacketLength(int signalLen, int alarmLen, int tagLen, int noteLen, int fwLen)
	{
		int res = LEN_HEADER + LEN_PACKETID + LEN_VERSION_INFO
				+ LEN_MODE
				+
				alarmLen
				+
				( needToBatteryScale() ? ( LEN_SCALE + LEN_BATTERY) : 0)
						+ LEN_TIME
						+ LEN_HR
						+ LEN_VALUE_LEN
						+ signalLen // ecgByteLen
						+ LEN_EXTRA_HEADER + LEN_SAMPLE_BYTE_COUNT + LEN_TAG_LEN + LEN_NOTE_LEN
						+ tagLen
						+ noteLen
						+  LEN_HEADER_DEVICE_INFO + LEN_MACADDRESS + LEN_FWVERSION_BYTES_SIZE
						+ fwLen
						+ LEN_CRC;

		// fixedFieldsLength is 68, equal to this result for alarmLen 2 with scale and battery and
		// no signal, tags, note or firmware.
		Log.d(TAG, "getPacketLength - x:" + fixedFieldsLength + ", res:" + res);

		return res;
	}

	/**
	 * ECG signal bytes to convert integer array
	 * @param bytes
	 * @param startIndex
	 * @param totalLen signal length in bytes
	 * @param byteLen 1 or 2 byte
	 * @return extracted signal row
	 */
	public static int[] getEcgSignalFromBLEData(byte[] bytes, int startIndex, int totalLen, int byteLen)
	{
		// The sample count is totalLen / byteLen, so an odd totalLen with 2-byte samples drops its
		// last byte, and a byteLen of 0 throws ArithmeticException.
		int[] ecgSignal = new int[totalLen / byteLen];

		// For 2-byte samples the bound is one less, so the read that takes i and i + 1 stays
		// within the signal; e.g. start 45, totalLen 6 reads at 45, 47 and 49.
		int len = byteLen == 1 ? totalLen + startIndex :  totalLen + startIndex - 1;
		for (int i = startIndex, index = 0; i < len && index < ecgSignal.length; index++, i += byteLen)
		{
			ecgSignal[index] =  byteLen == 1 ?
					bytes[i] & 0xFF : UtilityFunctions.bytesToShortBigEndian(bytes, i);
		}
		return ecgSignal;
	}
}
