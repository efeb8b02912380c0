/*
 * Models one node of a parsed DER tree: a sequence's header position and lengths, its child items,
 * and a parallel list marking which children are themselves sequences. add wraps a decoded result
 * in an ASN1Item, registers it with the shared container and with this node, and returns a new
 * child sequence only for constructed items whose tag maps to a sequence type. A container must be
 * set through updateContainer before add, getData or getItem is used, since all three read from
 * it.
 */
package lv.asn1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lv.utils.Translate;

public class ASN1Sequence implements java.lang.Iterable<ASN1Item> {

	/**
	 * (Extended) type description
	 */
	protected int type = 1;
	/**
	 * set to true if object type is not explicitly known
	 */
	protected boolean guessed = false;

	private List<ASN1Item> items = new ArrayList<ASN1Item>();
	// sequence of sequences, null indicates just some other ASN1Item (needed to
	// preserve the order, while skipping null entries)
	private List<ASN1Sequence> sequences = new ArrayList<ASN1Sequence>();
	/**
	 * Counts only the non-null entries of sequences, while sequences.size() always equals
	 * items.size().
	 */
	private int seqCount = 0;
	private ASN1Container container = null;
	protected int dataLength = 0, hdrLength = 0, offset = 0;
	private boolean constructed = false;

	public ASN1Sequence(int type, int dataLength, int offset, int hdrLength,
			boolean constructed) {
		this.type = type;
		this.dataLength = dataLength;
		this.offset = offset;
		this.hdrLength = hdrLength;
		this.constructed = constructed;
	}

	public ASN1Sequence(int type, DERRes res) {
		this.type = type;
		this.dataLength = res.dataLength;
		this.offset = res.thisOffset;
		this.hdrLength = res.hdrLength;
		this.constructed = res.co;
	}

	@Override
	public Iterator<ASN1Item> iterator() {
		Iterator<ASN1Item> it = new Iterator<ASN1Item>() {
			private int currentIndex = 0;

			@Override
			public boolean hasNext() {
				// Iteration stops at the first null item, not only at the end of the list.
				if (currentIndex < items.size()
						&& items.get(currentIndex) != null)
					return true;
				else
					return false;
			}

			@Override
			public ASN1Item next() {
				return items.get(currentIndex++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			public int count() {
				return currentIndex;
			}
		};

		return it;
	}

	protected void updateContainer(ASN1Container c) {
		this.container = c;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getValue(int i) {
		return items.get(i).getValue();
	}

	public byte[] getData() {
		byte[] value = new byte[dataLength];
		// Content starts after the header: offset 10, hdrLength 2, dataLength 5 copies container
		// bytes 12 to 16.
		System.arraycopy(container.getBytes(), offset + hdrLength, value, 0,
				dataLength);
		return value;
	}

	public byte[] getItem() {
		byte[] value = new byte[dataLength + hdrLength];
		System.arraycopy(container.getBytes(), offset, value, 0, dataLength
				+ hdrLength);
		return value;
	}

	public ASN1Item getASN1Item(int i) {
		return items.get(i);
	}

	public int getDataLength() {
		return dataLength;
	}

	public int getDataOffset() {
		return offset + hdrLength;
	}

	public ASN1Sequence getSeq(int i) {
		return sequences.get(i);
	}

	public boolean isConstructed() {
		return constructed;
	}

	public ASN1Sequence add(DERRes res) {
		ASN1Item item = new ASN1Item(res, container);
		int tag = item.getTag();
		container.addItem(item);
		items.add(item);
		int type = 1;
		// Primitive or unmapped tags keep type 1 and store null, so getSeq(i) stays aligned with
		// getASN1Item(i).
		if (An.tagToSeq.containsKey(tag) && item.isConstructed()) {
			type = An.tagToSeq.get(tag);
			ASN1Sequence ns = new ASN1Sequence(type, item.getDataLength(),
					item.getOffset(), item.getHdrLength(), res.co);
			// The child shares this container so its own add and byte accessors work.
			ns.updateContainer(container);
			sequences.add(ns);
			seqCount++;
			return ns;
		} else
			sequences.add(null);

		return null;
	}

	public List<ASN1Item> getItems() {
		return items;
	}

	@Override
	public String toString() {
		// type indexes containerName directly, so it must be within that array's range.
		String ts = An.containerName[type];
		if (guessed)
			ts = Translate.get("Likely ") + ts;
		return ts;
	}

	public int size() {
		return items.size();
	}

	public int seqSize() {
		return seqCount;
	}
}
