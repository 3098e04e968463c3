/*
 * Identifies a peer session by an initiator integer and a sequence number, compares by value, and
 * writes both fields as an Externalizable. Constructors that take no sequence number draw the next
 * one from a process-wide counter, which wraps back to MIN_SEQUENCE once it passes MAX_SEQUENCE.
 */
package com.selroria.common.dht.message;

import com.selroria.common.nio.SessionKey;
import com.selroria.common.util.RandomUtil;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import lombok.SneakyThrows;

public class PeerSessionIdentifier implements SessionKey, Externalizable {
    private static final long serialVersionUID = 8424234190396820021L;

    private static final long MIN_SEQUENCE = 101L;
    private static final long MAX_SEQUENCE = Long.MAX_VALUE - 100L;

    /**
     * Shared by all instances; it starts from a random int plus MIN_SEQUENCE and changes only
     * inside the synchronized nextSequenceNumber.
     */
    private static volatile long nextSequence = Math.abs(RandomUtil.RANDOM.nextInt()) + MIN_SEQUENCE;

    private Integer initiator;
    private long sequenceNumber;

    /**
     * Externalizable deserialisation needs this public no-argument constructor; it uses up a
     * sequence number that readExternal then overwrites.
     */
    public PeerSessionIdentifier() {
        this(null);
    }

    public PeerSessionIdentifier(final Integer initiator, final long sequenceNumber) {
        this.initiator = initiator;
        this.sequenceNumber = sequenceNumber;
    }

    public PeerSessionIdentifier(final Integer initiator) {
        this.initiator = initiator;
        this.sequenceNumber = PeerSessionIdentifier.nextSequenceNumber();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof PeerSessionIdentifier)) { return false; }

        final PeerSessionIdentifier psid = (PeerSessionIdentifier) other;
        if (this.sequenceNumber != psid.sequenceNumber) { return false; }

        return this.initiator == null ? psid.initiator == null : this.initiator.equals(psid.initiator);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only the sequence number and the initiator; a
        // null initiator adds 0.
        return new Long(this.sequenceNumber).hashCode() + (this.initiator == null ? 0
            : this.initiator.hashCode() * 7);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("PSessId{")
            .append(this.sequenceNumber)
            .append(",")
            .append(this.initiator)
            .append("}")
            .toString();
    }

    private static synchronized long nextSequenceNumber() {
        // Returns the current value, then advances the counter. When the counter equals
        // MAX_SEQUENCE, that value is returned and the next call yields MIN_SEQUENCE (101).
        final long sequence = PeerSessionIdentifier.nextSequence++;
        if (PeerSessionIdentifier.nextSequence > MAX_SEQUENCE)
            PeerSessionIdentifier.nextSequence = MIN_SEQUENCE;
        return sequence;
    }

    public Integer getInitiator() {
        return initiator;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    // -------------------- v Externalizable v ----------------- //

    @SneakyThrows
    public void readExternal(final ObjectInput oi) {
        // Reads the initiator object and then the long, in the same order writeExternal writes
        // them.
        this.initiator = (Integer) oi.readObject();
        this.sequenceNumber = oi.readLong();
    }

    @SneakyThrows
    public void writeExternal(final ObjectOutput oo) {
        oo.writeObject(this.initiator);
        oo.writeLong(this.sequenceNumber);
    }

    // -------------------- v SessionKey v ----------------- //

    public Object getSequenceKey() {
        return this.getSequenceNumber();
    }

    public Object getInitiatorKey() {
        return this.getInitiator();
    }

}
