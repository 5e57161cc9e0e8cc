/*
 * Wraps a byte array as a value with content equality, a hash computed once at construction and a
 * lazily built uppercase hex string. Hex text converts to bytes through hexToBytes and
 * fromHexString; fromHexString maps unparseable input to an empty hash. Instances cross process
 * boundaries as Parcelables, written as a length followed by the bytes. EMPTY stands for the
 * zero-length hash.
 */
package app.ads.request;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public final class InfoHash implements Parcelable {
	private static final byte[] EMPTY_BYTES = new byte[0];
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	/**
	 * Declared after EMPTY_BYTES because static initializers run in order; above it, of would wrap
	 * null.
	 */
	public static final InfoHash EMPTY = of(EMPTY_BYTES);

	@NonNull
	public final byte[] bytes;
	private final int hash;
	private String hexString;
	
	private InfoHash(@NonNull byte[] bytes) {
		this.bytes = bytes;
		this.hash = Arrays.hashCode(bytes);
	}

	/**
	 * Emits two uppercase digits per byte, masking after the shift so negative bytes map
	 * correctly: {0x1F, -1} gives "1FFF". Null or empty input returns null.
	 */
	public static @Nullable String toHex(@Nullable byte[] bytes) {
		String result;
		int length = (bytes == null) ? 0 : bytes.length;
		if (length > 0) {
			final char[] chars = new char[length * 2];
			int index = 0;
			for (byte element : bytes) {
				chars[index++] = HEX_CHARS[(element >> 4) & 0xF];
				chars[index++] = HEX_CHARS[element & 0xF];
			}
			result = new String(chars);
		} else {
			result = null;
		}
		
		return result;
	}
	
	private boolean matchesBytes(byte[] other) {
		return bytesEqual(bytes, other);
	}
	
	/**
	 * Null and zero-length arrays compare equal, since both count as length 0.
	 */
	private static boolean bytesEqual(byte[] a, byte[] b) {
		if (a == b) {
			return true;
		}
		
		int length = (a == null) ? 0 : a.length;
		int sizeb = (b == null) ? 0 : b.length;
		if (length != sizeb) {
			return false;
		}
		
		for (int i = 0; i < length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Accepts either letter case. Any non-hex character makes the whole result null, and so do
	 * null and empty input. Even-length input pairs its digits, so "1FFF" gives {0x1F, (byte)
	 * 0xFF}.
	 */
	public static @Nullable byte[] hexToBytes(@Nullable String hex) {
		byte[] result = null;
		int length = (hex == null) ? 0 : hex.length();
		int len = (length + 1) / 2;
		if (len > 0) {
			// A single hex digit is stored as a low nibble; otherwise digits alternate high/low.
			boolean firstPart = length > 1;
			int radix = 16;
			int tb = 0;
			result = new byte[len];
			int z = 0;
			for (int i = 0; i < length; i++) {
				int k = Character.digit(hex.charAt(i), radix);
				if (k < 0) {
					result = null;
					break;
				}
				if (!firstPart) {
					tb = tb | k;
					result[z++] = (byte) (tb & 0xFF);
					firstPart = true;
				} else {
					firstPart = false;
					tb = k << 4;
				}
			}
		}
		
		return result;
	}
	
	public static @NonNull InfoHash of(@NonNull byte[] bytes) {
		return new InfoHash(bytes);
	}
	
	public static @NonNull InfoHash fromHexString(String hex) {
		byte[] bytes = hexToBytes(hex);
		// Bad or empty input yields an empty hash, never null.
		return of((bytes == null) ? EMPTY_BYTES : bytes);
	}
	
	private boolean equalsBytes(byte[] other) {
		return matchesBytes(other);
	}
	
	/**
	 * Mirrors writeToParcel: a non-positive length yields null, which CREATOR turns into EMPTY.
	 * readByteArray checks that the stored array length matches the allocated buffer.
	 */
	private static byte[] readBytes(Parcel in) {
		byte[] result = null;
		int length = in.readInt();
		if (length > 0) {
			result = new byte[length];
		}
		
		if (result != null) {
			in.readByteArray(result);
		}
		return result;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares contents, which keeps it consistent with hashCode since both derive from the
		// array contents.
		return ((obj instanceof InfoHash) && sameAs((InfoHash) obj));
	}
	
	public boolean isEmpty() {
		return (bytes.length == 0);
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	public boolean sameAs(@SuppressWarnings("SameParameterValue") InfoHash other) {
		return ((other != null) && equalsBytes(other.bytes));
	}
	
	@Override
	public String toString() {
		// Synchronized so concurrent callers share one cached string; an empty hash returns null
		// each time.
		synchronized (this) {
			if (hexString == null) {
				hexString = toHex(bytes);
			}
			return hexString;
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The leading int lets the reader skip the array when it is empty.
		int length = bytes.length;
		out.writeInt(length);
		if (length > 0) {
			out.writeByteArray(bytes);
		}
	}
	
	public static final Parcelable.Creator<InfoHash> CREATOR = new Parcelable.Creator<InfoHash>() {
		@Override
		public InfoHash createFromParcel(Parcel in) {
			InfoHash result = EMPTY;
			byte[] bytes = readBytes(in);
			if (bytes != null) {
				result = of(bytes);
			}
			
			return result;
		}
		
		@Override
		public InfoHash[] newArray(int size) {
			return new InfoHash[size];
		}
	};
}
