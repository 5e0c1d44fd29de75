/*
 * Holds one outgoing datagram: destination host and port, the bytes to send and a transport type.
 * The full constructor copies the payload into buffer. While encV2 is off and the transport mode
 * is 4 or 5, or 3 with a positive transportOption, it instead wraps the payload between two header
 * blocks of the same layout, adds a 'g' byte after the first block when hasmarker is set, and
 * passes payloads over 4 bytes through the owner's encodePayload. getType prefers the transport
 * mode of the CallStats destination and falls back to the owner's.
 */
package app.audio.vad;

public final class SockPacket
{
    public String host="";
    public int port=0;
    public byte[] buffer=null;
    public int length=0;
    public SipEngine owner=null;
    public CallStats dest=null;
    public boolean hasMarker=false;
    public int typeOverride=-1;


    public SockPacket()
    {
    }

    public SockPacket(SipEngine parent, String iphost, int dport, byte[] data, int datalen, CallStats sdest, boolean hasmarker)
    {
        // A length or port below 1 returns before any field is set, so length stays 0, owner stays
        // null and getType returns -1.
        if ((datalen<1) || (dport<1))
            return;

        host=iphost;
        port=dport;
        owner=parent;

        // The 30 spare bytes hold the framing. With headerVersion 1 or more, a marker and a 4-byte
        // payload copied as is, the data ends at 6+1+4+6 = 17, and the terminator goes at index 17
        // of a 34-byte buffer.
        buffer = new byte[datalen + 30];

        if (owner.encV2) {
            owner.putToDebugLog(5,"WARNING,using SockData while encv2", false);
        }

        if (!owner.encV2 && ((owner.transportMode == 4 || owner.transportMode == 5 || (owner.transportMode == 3 && owner.transportOption>0)))) {
            int uoffs=0;
            if (SipEngine.headerVersion >= 1) {
                buffer[0]=owner.headerMarker;
                buffer[1] = (byte)owner.randomRange(1,126);
                // The random byte in buffer[1] is XORed with each of the owner's four header keys
                // in turn, so every packet gets a fresh random byte and four new derived bytes.
                buffer[2] = (byte)(buffer[1] ^ owner.headerXor1);
                buffer[3] = (byte)(buffer[1] ^ owner.headerXor2);
                buffer[4] = (byte)(buffer[1] ^ owner.headerXor3);
                buffer[5] = (byte)(buffer[1] ^ owner.headerXor4);
                uoffs=6;
            }
            else
            {
                buffer[0]='D';
                buffer[1]='a';
                buffer[2]='6';
                buffer[3]='A';
                uoffs=4;
            }

            if (hasmarker) {
                buffer[uoffs]=(byte) 'g';
                uoffs++;
            }


            int offs=uoffs;
            if (datalen>4){
                // encodePayload writes at uoffs and returns the number of bytes it wrote, which
                // moves offs past the encoded data.
                offs+=owner.encodePayload(buffer,uoffs,data,datalen);
            }else {
                System.arraycopy(data, 0, buffer, uoffs, datalen);
                offs+=datalen;
            }

            if (SipEngine.headerVersion >= 1) {
                buffer[offs+0]=owner.headerMarker;
                buffer[offs+1] = (byte)owner.randomRange(1,126);
                buffer[offs+2] = (byte)(buffer[offs+1] ^ owner.headerXor1);
                buffer[offs+3] = (byte)(buffer[offs+1] ^ owner.headerXor2);
                buffer[offs+4] = (byte)(buffer[offs+1] ^ owner.headerXor3);
                buffer[offs+5] = (byte)(buffer[offs+1] ^ owner.headerXor4);
                offs+=6;
            }
            else
            {
                buffer[offs+0]='D';
                buffer[offs+1]='a';
                buffer[offs+2]='6';
                buffer[offs+3]='A';
                offs+=4;
            }

            // length counts the trailer but not the terminator byte written just after it.
            length=offs;
            buffer[offs]=0;     //c string termination
        }else {
            System.arraycopy(data, 0, buffer, 0, datalen);
            length = datalen;
        }

        dest=sdest;
        hasMarker=hasmarker;

        if (dest!=null)
            typeOverride=dest.getTransportMode();
    }

    public final int getType() {
        if (typeOverride>=0) return typeOverride;
        if (owner!=null) return owner.transportMode;
        return -1;
    }


}
