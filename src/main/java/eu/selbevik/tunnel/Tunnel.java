/*
 * Holds the settings of one tunnel: name, remote host and port, local port, certificate method and
 * three cipher-suite flags. The same fields travel as a Parcelable between Android components and
 * are stored by save() and read back by load() in a versioned binary layout.
 */
package eu.selbevik.tunnel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Tunnel implements Parcelable {

	/**
	 * Written first by save(); load() switches on this byte to know which fields follow.
	 */
	private static final byte VERSION = 3;
	
	public String name;
	public String remote_host;
	public int remote_port;
	public int local_port;
	public String certificateMethod;

	/**
	 * Names of the certificate methods; SSLTunnelRunner passes certificateMethod to
	 * FactoryChooser.factoryFor.
	 */
	public static final String[] CERTIFICATE_METHODS = {"default", "cacert", "custom", "gullible"};
	
	public boolean force_aes = false;
	public boolean avoid_degration = true;
	public boolean use_pfs = true;

	/**
	 * Defaults for a new tunnel; this sets use_pfs to false, unlike its field initializer and
	 * unlike load() for versions before 3, which set it to true.
	 */
	Tunnel() {
		local_port = 10000;
		certificateMethod = null;
		avoid_degration = true;
		force_aes = false;
		use_pfs = false;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the flags arrive as bytes, any
	 * nonzero byte meaning true.
	 */
	Tunnel(Parcel in) {
		name = in.readString();
		remote_host = in.readString();
		remote_port = in.readInt();
		local_port = in.readInt();
		certificateMethod = in.readString();
		force_aes = in.readByte() != 0;
		avoid_degration = in.readByte() != 0;
		use_pfs = in.readByte() != 0;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setRemoteHost(String host) {
		this.remote_host = host;
	}
	
	public void setRemotePort(int port) {
		this.remote_port = port;
	}
	
	public void setLocalPort(int port) {
		this.local_port = port;
	}
	
	public void setCertMode(String certMode) {
		this.certificateMethod = certMode;
	}
	
	public void setForceAES(boolean b) {
		this.force_aes = b;
	}
	
	public void setAvoidDegrade(boolean b) {
		this.avoid_degration = b;
	}

	public void setUseForwardSecrecy(boolean b) {
		this.use_pfs = b;
	}
	
	/**
	 * Each level turns on one more flag: level 3 gives avoid_degration and force_aes but not
	 * use_pfs, level 4 or above all three, level 1 or below none.
	 */
	public void setSecurityLevel(int i) {
		this.avoid_degration = i > 1;
		this.force_aes = i > 2;
		this.use_pfs = i > 3;
	}
	
	/**
	 * Example: local port 10000 to example.org port 443 with method default and only
	 * avoid_degration set gives "10000 -> example.org:443 (default) NDeg".
	 */
	public String toString() {
		return local_port + " -> " + remote_host + ':' + remote_port + " (" + certificateMethod + ')' 
			+ (avoid_degration ? " NDeg" : "")
			+ (force_aes ? " AES" : "")
			+ (use_pfs ? " PFS" : "");
	}

 	public int describeContents() {
        return 0;
    }

    /**
     * Order must match Tunnel(Parcel), which reads the values back positionally.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(name);
    	dest.writeString(remote_host);
    	dest.writeInt(remote_port);
    	dest.writeInt(local_port);
    	dest.writeString(certificateMethod);
    	dest.writeByte((byte)(force_aes ? 1 : 0));
    	dest.writeByte((byte)(avoid_degration ? 1 : 0));
    	dest.writeByte((byte)(use_pfs ? 1 : 0));
    }

	public static final Parcelable.Creator<Tunnel> CREATOR = new Parcelable.Creator<Tunnel>() {
		public Tunnel createFromParcel(Parcel in) {
		    return new Tunnel(in); 
		}
	
		public Tunnel[] newArray(int size) {
		    return new Tunnel[size];
		}
	};

	/**
	 * writeUTF throws NullPointerException on a null string, so name, remote_host and
	 * certificateMethod must be set before saving.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeByte(VERSION);
		out.writeUTF(name);
		out.writeUTF(remote_host);
		out.writeInt(remote_port);
		out.writeInt(local_port);
		out.writeUTF(certificateMethod);
		out.writeBoolean(force_aes);
		out.writeBoolean(avoid_degration);
		out.writeBoolean(use_pfs);
	}

	/**
	 * Older versions stored fewer flags; each case reads the fields that version wrote and fills
	 * the rest with fixed values.
	 */
	public static Tunnel load(DataInputStream in) throws IOException {
		Tunnel res = new Tunnel();
		byte version = in.readByte();
		switch (version) {
			// Version 0 has no flags: AES forcing off, the other two on.
			case 0:
				res.name = in.readUTF();
				res.remote_host = in.readUTF();
				res.remote_port = in.readInt();
				res.local_port = in.readInt();
				res.certificateMethod = in.readUTF();
				res.force_aes = false;
				res.avoid_degration = true;
				res.use_pfs = true;
				break;

			case 1:
				res.name = in.readUTF();
				res.remote_host = in.readUTF();
				res.remote_port = in.readInt();
				res.local_port = in.readInt();
				res.certificateMethod = in.readUTF();
				res.force_aes = in.readBoolean();
				res.avoid_degration = true;
				res.use_pfs = true;
				break;

			case 2:
				res.name = in.readUTF();
				res.remote_host = in.readUTF();
				res.remote_port = in.readInt();
				res.local_port = in.readInt();
				res.certificateMethod = in.readUTF();
				res.force_aes = in.readBoolean();
				res.avoid_degration = in.readBoolean();
				res.use_pfs = true;
				break;

			case 3:
				res.name = in.readUTF();
				res.remote_host = in.readUTF();
				res.remote_port = in.readInt();
				res.local_port = in.readInt();
				res.certificateMethod = in.readUTF();
				res.force_aes = in.readBoolean();
				res.avoid_degration = in.readBoolean();
				res.use_pfs = in.readBoolean();
				break;
		}
		return res;
	}
}
