import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PSDReader 
{

	public static int UByteToInt(byte b)
	{
		if(b < 0)
			return -(b^0xFF)-1;
		else
			return b;
	}

	public static short UByteToShort(byte b)
	{
		if(b < 0)
			return (short)(-(b^0xFF)-1);
		else
			return b;
	}

	public static byte[][] ReadPSD(String uri, Dimension de) throws Exception
	{   DataInputStream dis = null;
		try
		{
			byte[][] result = null;
			byte[][] palette = null;

			// Open the stream
			dis = new DataInputStream(new FileInputStream(uri) );

			// Check if the file is consistent
			byte[] signature = new byte[4];
			dis.read(signature);
			int version = ReadUSHORT(dis);
			if(!(new String(signature).equals("8BPS") && version == 1))
			{
				dis.close();
				throw new Exception("The file " + uri + " is not a valid PSD document.");
			}

			// Skip reserved
			dis.skip(6);

			// Read number of channels ( 1 -> 24 )
			int numberOfChannels = ReadUSHORT(dis);

			// Read the graphic sizes
			int rows = ReadUINT(dis);
			de.height = rows;
			int columns = ReadUINT(dis);
			de.width = columns;
			if(rows < 0 || columns < 0 || (long)rows*columns > Integer.MAX_VALUE)
			{
				dis.close();
				throw new Exception("The file " + uri + " is not a valid PSD document.");
			}
			int pixels = rows*columns;

			// Skip the bit depth
			ReadUSHORT(dis);

			// Read the main mode
			int mode = ReadUSHORT(dis);

			int lengthOfColorMode = ReadUINT(dis);

			// Load the palettes if indexed format
			if(mode == 2)
			{
				palette = new byte[3][256];
				int j = 0;
				do
					dis.read(palette[j], 0, 256);
				while(++j < 3);
			}
			else if(mode >= 4)
			{
				dis.close();
				throw new Exception("PSD file format type " + mode + " is not supported.\n");
			}
			else
				dis.skip(lengthOfColorMode);

			// Skip informations
			dis.skip(ReadUINT(dis));

			// Do not process informations about the layers
			dis.skip(ReadUINT(dis));

			// Read compression mode
			int compressionMode = ReadUSHORT(dis);

			// Initialize destination arrays and buffer
			int channels = Math.min(3, numberOfChannels);

			// No compression
			if(compressionMode == 0)
			{
				result = new byte[3][pixels];
				// A bitmap row holds one bit a pixel; rows go where RLE puts them, columns apart
				if(mode == 0)
					for(int n = 0; n < rows; n++)
						dis.read(result[0], n*columns, (columns+7)/8);
				else
					for(int i = 0; i < channels; i++)
						dis.read(result[i], 0, pixels);
			}
			// Compressed (RLE)
			else if(compressionMode == 1)
			{
				// Read the table of RLE chunks length
				int rleChunkLen[][] = new int[numberOfChannels][rows];
				for(int z = 0; z < numberOfChannels; z++)
					for(int i = 0; i < rows; i++)
						rleChunkLen[z][i] = ReadUSHORT(dis);
				result = new byte[3][pixels];
				for(int z = 0; z < channels; z++)
				{
					int listPointerOffset = 0;
					int n = 0;
					while(n < rows)
					{
						byte buffer2[] = new byte[rleChunkLen[z][n]];
						dis.read(buffer2);
						DecompressRow(buffer2, result[z], listPointerOffset, columns);
						n++;
						listPointerOffset += columns;
					}
				}
			}

				// If there is a palette, get the rgb color from it
				if(palette != null)
				{
					for(int i = 0; i < pixels; i++)
					{
						int v = result[0][i] & 0xFF;
						result[0][i] = palette[0][v];
						result[1][i] = palette[1][v];
						result[2][i] = palette[2][v];
					}
				}
				// Bitmap image
				else if(mode == 0)
				{
					short p = 128;
					int n = 0;
					int listPointerOffset = 0;
					int z = 0;
					while(n < rows)
					{
						int k = listPointerOffset;
						p = 128;	// each row starts on a new byte
						for(int i = 0; i < columns; i++)
						{
							result[1][z] = (byte)(((result[0][k] & p) != 0 ? 0 : 255) );
							p >>= 1;
							if(p == 0)
							{
								k++;
								p = 128;
							}
							z++;
						}

						n++;
						listPointerOffset += columns;
					}
					System.arraycopy(result[1], 0, result[0], 0, pixels);
					System.arraycopy(result[1], 0, result[2], 0, pixels);
				}
				// Grayscale
				else if(mode == 1)
				{
					System.arraycopy(result[0], 0, result[1], 0, pixels);
					System.arraycopy(result[0], 0, result[2], 0, pixels);
				}

			// Closes file
			dis.close();

			// Return pixel array
			return result;
		}
		catch(Exception exception)
		{
			if(dis != null)
				dis.close();
			throw exception;
		}
	}

	private static void DecompressRow(byte src[], byte dst[], int posDst, int tw) {
		int posSrc = 0;
		int Pos = 0;
		int lenSrc = src.length;
		int rle;
		while( posSrc < lenSrc && Pos < tw)
 		{
 		    int header = src[posSrc++];
			if(header < 0)  {
				if(posSrc >= lenSrc)
					break;
				rle = Math.min(-header+1, tw - Pos);
				header = src[posSrc++];
				for(int ofs = 0; ofs < rle; ofs++)
					dst[posDst + Pos + ofs] = (byte)header;
			}  else  {
				rle = Math.min(header + 1, Math.min(tw - Pos, lenSrc - posSrc));
 	            System.arraycopy(src, posSrc, dst, posDst + Pos, rle);
                posSrc += rle;
			}
            Pos += rle;
		}
		return;
	}

	private static int ReadUINT(InputStream is) throws IOException  {
		return is.read()<<24 | is.read()<<16 | is.read()<<8 | is.read();
	}

	private static int ReadUSHORT(InputStream is) throws IOException  {
		return is.read()<<8 | is.read();
	}
}
