/*
 * Converts int, long and boolean values to and from byte arrays in big-endian order, and reads a
 * fixed number of bytes from a stream.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;

public class BytesUtil {
    public static byte[] intToBytes(int src){
        byte[] dst = new byte[4];
        dst[0]=(byte)((src>>>24)&0xFF);
        dst[1]=(byte)((src>>16)&0xFF);
        dst[2]=(byte)((src>>8)&0xFF);
        dst[3]=(byte)(src&0xFF);
        return dst;
    }
    public static int bytesToInt(byte[] src,int idx){
        // Each byte is masked with 0xFF so a negative byte does not sign-extend; byte -1
        // contributes 255. This reads src[idx] through src[idx+3].
        int b1=(src[idx]&0xFF)<<24;
        int b2=(src[idx+1]&0xFF)<<16;
        int b3=(src[idx+2]&0xFF)<<8;
        int b4=src[idx+3]&0xFF;
        return b1|b2|b3|b4;
    }
    public static byte[] longToBytes(long src){
        byte[] dst = new byte[8];
        dst[0]=(byte)((src>>>56)&0xFF);
        dst[1]=(byte)((src>>48)&0xFF);
        dst[2]=(byte)((src>>40)&0xFF);
        dst[3]=(byte)((src>>32)&0xFF);
        dst[4]=(byte)((src>>24)&0xFF);
        dst[5]=(byte)((src>>16)&0xFF);
        dst[6]=(byte)((src>>8)&0xFF);
        dst[7]=(byte)(src&0xFF);
        return dst;
    }
    public static long bytesTolong(byte[] src,int idx){
        long b1,b2,b3,b4,b5,b6,b7,b8;
        // The cast to long comes before the shift because an int shifted by 56 moves only 24
        // places.
        b1=((long)(src[idx+0]&0xFF))<<56;
        b2=((long)(src[idx+1]&0xFF))<<48;
        b3=((long)(src[idx+2]&0xFF))<<40;
        b4=((long)(src[idx+3]&0xFF))<<32;
        b5=((long)(src[idx+4]&0xFF))<<24;
        b6=((long)(src[idx+5]&0xFF))<<16;
        b7=((long)(src[idx+6]&0xFF))<<8;
        b8=(long)(src[idx+7]&0xFF);
        return b1|b2|b3|b4|b5|b6|b7|b8;
    }
    public static byte[] booleanToBytes(boolean src){
        byte[] dst = new byte[1];
        dst[0]=(byte)(src?1:0);
        return dst;
    }
    public static boolean bytesToBoolean(byte[] src){
        return src[0]==1;
    }
    public static byte[] readBytesFromInputStream(InputStream in, int size) throws IOException{
        byte[] buff = new byte[size];
        long toreads = size;
        int read,offset=0;
        // Loops because read may return fewer bytes than asked. It stops once size bytes arrive or
        // the stream ends, and any unfilled tail stays zero.
        while((read=in.read(buff, offset, (int)toreads))!=-1){
            toreads-=read;
            offset+=read;
            if(toreads==0) break;
        }
        return buff;
    }
}
