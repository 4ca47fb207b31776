import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

final public class PSDWriter
{
  static private byte[] dst = new byte[65535];
  static private byte[] buffer = new byte[128];

  static private byte countRun(byte[] input, int offset, int width, int start, Int arglevel)  {
     arglevel.value = 0;
 
	  // First pixel of the run
	  byte value = input[offset + start];

		// Check the following pixels
		int n = 1;
		while( (n < 127) &&  ( (start + n) < width) && (value == input[offset + start + n])  ) {
			n++;
            arglevel.value++;
		}
		return value;
  }

  static private byte[] makeRowPacket(byte[] input, int offset, int width, Int argLength)  {
	Int level = new Int(0);
	byte chunkLength = 0;
	int n = 0;
	argLength.value = 0;

	while(true)  {
		byte b = countRun(input, offset, width, n, level);
		if(level.value > 1) {
			if(chunkLength > 0)  {
				// There is a chunk waiting to be encoded.
				dst[argLength.value++] = (byte)(chunkLength - 1);
				for(int j = 0; j < chunkLength; j++)
					dst[argLength.value++] = buffer[j];
				chunkLength = 0;
			}
			dst[argLength.value++] = (byte)-level.value;	// Header fixed length chunk
			dst[argLength.value++] = b;	// The value replicated
			n += level.value + 1; // Step forward
		} else {
			// Put in buffer passing pixels for later addition to the literal chunk
			buffer[chunkLength++] = b;
			n++;
		}
		if(chunkLength == 127 || n == width) {
			if(chunkLength > 0) {
				dst[argLength.value++] = (byte)(chunkLength - 1);
				for(int j = 0; j < chunkLength; j++)
					dst[argLength.value++] = buffer[j];
				chunkLength = 0;
			}
			if(n == width) break;
		}
	}

	byte[] ret = new byte[argLength.value];
    System.arraycopy(dst, 0, ret, 0, argLength.value);
	return ret;
  }

  static public boolean writePSD(int pxl[], int ancho, int alto, String filename) throws Exception
  {   DataOutputStream dos = null;
      try
      {
		    dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename) ) );
            byte header[] = new byte[40];
            header[ 0] = 0x38; // Signature
            header[ 1] = 0x42; // Signature
            header[ 2] = 0x50; // Signature
            header[ 3] = 0x53; // Signature
            header[ 4] = 0x00; // Version
            header[ 5] = 0x01; // Version
            header[ 6] = 0x00; // Reserved ( 6 bytes )
            header[ 7] = 0x00; // Reserved ( 6 bytes )
            header[ 8] = 0x00; // Reserved ( 6 bytes )
            header[ 9] = 0x00; // Reserved ( 6 bytes )
            header[10] = 0x00; // Reserved ( 6 bytes )
            header[11] = 0x00; // Reserved ( 6 bytes )
            header[12] = 0x00; // Channels ( 16-bits)
            header[13] = 0x03; // Channels ( 16-bits)
            header[14] = 0x00; // Rows
            header[15] = 0x00; // Rows
            header[16] = 0x00; // Rows
            header[17] = 0x00; // Rows
            header[18] = 0x00; // Columns
            header[19] = 0x00; // Columns
            header[20] = 0x00; // Columns
            header[21] = 0x00; // Columns
            header[22] = 0x00; // Depth ( 16-bits)
            header[23] = 0x08; // Depth ( 16-bits)
            header[24] = 0x00; // Mode ( 16-bits)
            header[25] = 0x03; // Mode ( 16-bits)
            header[26] = 0x00; // Length of the color mode data ( 32-bits )
            header[27] = 0x00; // Length of the color mode data ( 32-bits )
            header[28] = 0x00; // Length of the color mode data ( 32-bits )
            header[29] = 0x00; // Length of the color mode data ( 32-bits )
            header[30] = 0x00; // Length of the image resources ( 32-bits )
            header[31] = 0x00; // Length of the image resources ( 32-bits )
            header[32] = 0x00; // Length of the image resources ( 32-bits )
            header[33] = 0x00; // Length of the image resources ( 32-bits )
            header[34] = 0x00; // Length of the layer and mask information ( 32-bits )
            header[35] = 0x00; // Length of the layer and mask information ( 32-bits )
            header[36] = 0x00; // Length of the layer and mask information ( 32-bits )
            header[37] = 0x00; // Length of the layer and mask information ( 32-bits )
            header[38] = 0x00; // Compression ( 16-bits )
            header[39] = 0x01; // Compression ( 16-bits )
		    // Fill the buffers with the correct graphics parameters
            header[14] = (byte)((alto  >> 24) & 255);
            header[15] = (byte)((alto  >> 16) & 255);
            header[16] = (byte)((alto  >>  8) & 255);
            header[17] = (byte)( alto & 255);
            header[18] = (byte)((ancho >> 24) & 255);
            header[19] = (byte)((ancho >> 16) & 255);
            header[20] = (byte)((ancho >>  8) & 255);
            header[21] = (byte)( ancho & 255);
		    // Split all the color components from the packed pixels.
			int pixels = ancho*alto;
            byte[][] channels = new byte[3][];
            for(int z = 0; z < channels.length; z++)	channels[z] = new byte[ancho*alto];
		    for(int i = 0; i < pixels; i++)
		    {
		        int c = pxl[i];
                channels[0][i] = (byte)((c >> 16) & 255);
                channels[1][i] = (byte)((c >>  8) & 255);
                channels[2][i] = (byte)( c & 255);
		    }
		    // Encode each row of each channel with RLE
		    int numRow = alto*3;
            Int[] sumLength = new Int[numRow];
		    for(int k = 0; k < sumLength.length; k++) sumLength[k] = new Int(0);
            byte[][]rowChunk = new byte[numRow][];
		    int code = 0;
		    for(int z = 0; z < 3; z++) {
		        int offset = 0, n = 0;
			    while(n < alto) {
                    rowChunk[code]  = makeRowPacket(channels[z], offset, ancho, sumLength[code]);
				    n++;
				    code++;
				    offset += ancho;
			    }
		    }

			int length = 0;
			for(int i = 0; i < numRow; i++) length += sumLength[i].value;

			if(length <= pixels*3)  {
				channels = null;
				System.gc();
			    dos.write(header, 0, header.length);
			    for(int i = 0; i < numRow; i++) dos.writeShort(sumLength[i].value);
			    for(int i = 0; i < numRow; i++)
			    {
					dos.write(rowChunk[i], 0, sumLength[i].value);
					rowChunk[i] = null;
			    }
		    }
			else  {
				rowChunk = null;
				System.gc();
                header[39] = 0x00; // raw compression
			    dos.write(header, 0, header.length);
                for(int z = 0; z < 3; z++)  {
					dos.write(channels[z], 0, pixels);
                    channels[z] = null;
			    }
			}
		    dos.flush();
		    dos.close();
			return true;
        }
        catch(Exception exception)  {
            if(dos != null)
                dos.close();
            throw exception;
        }
    }
  }
