// Stand-in for the game engine's runtime: reads an object's stored data, little-endian.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CBinaryFile
{
	private final ByteBuffer data;

	public CBinaryFile(byte[] bytes)
	{
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return data.getShort();
	}

	/** Reads a field of size bytes and gives its text up to the first 0 byte. */
	public String readString(int size)
	{
		byte[] field = new byte[size];
		data.get(field);
		int length = 0;
		while (length < size && field[length] != 0)
			length++;
		return new String(field, 0, length, StandardCharsets.UTF_8);
	}
}
