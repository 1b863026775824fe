// Stand-in for the TumarCSP provider, which can't be had here: a key of a container, with its data.
package kz.prilano.tumarcsp.params;

import java.io.Serializable;
import java.util.Date;

public class StoreObjectParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sn;
	private Date timeCreate;
	private Integer keyState;
	private String oid;
	private Integer keyAlg;
	private Integer keyExpState = 1;
	private String dn;
	private byte[] key;
	private byte[][] chain;

	public StoreObjectParam(String sn, Date timeCreate, Integer keyState, String oid, Integer keyAlg, String dn, byte[] key, byte[][] chain) {
		this.sn = sn;
		this.timeCreate = timeCreate;
		this.keyState = keyState;
		this.oid = oid;
		this.keyAlg = keyAlg;
		this.dn = dn;
		this.key = key;
		this.chain = chain;
	}

	public String getSn() { return sn; }
	public Date getTimeCreate() { return timeCreate; }
	public Integer getKeyState() { return keyState; }
	public void setKeyState(Integer keyState) { this.keyState = keyState; }
	public String getOid() { return oid; }
	public Integer getKeyAlg() { return keyAlg; }
	public Integer getKeyExpState() { return keyExpState; }
	public String getDn() { return dn; }
	public byte[] getKey() { return key; }
	public byte[][] getChain() { return chain; }
}
