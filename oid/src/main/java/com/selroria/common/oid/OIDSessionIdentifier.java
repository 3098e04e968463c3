package com.selroria.common.oid;

import com.selroria.common.nio.SessionKey;
import com.selroria.common.util.RandomUtil;

import java.io.Serializable;

/**
 * Encapsulates an OID session. A session is defined by a session initiator and
 * the sequence number it is using.
 * 
 */
public class OIDSessionIdentifier implements SessionKey, Serializable {

/**
 * Changing this value stops previously serialized identifiers from deserializing.
 */
private static final long serialVersionUID = 6243107715793514659L;

private int initiator;

private short sequenceNumber;

/**
 * Constructs a new instance with the specified initiator and a newly
 * generated sequence number.
 * 
 * @param initiator
 */
public OIDSessionIdentifier(int initiator)
{
    super();
    this.initiator = initiator;
    // The sequence number is drawn at random from RandomUtil; nothing here keeps two sessions of
    // one initiator from drawing the same value.
    this.sequenceNumber = generateSequenceNumber();
}

/**
 * Constructs a new instance with the specified initiator and sequence number.
 * 
 * @param initiator
 * @param seqnum
 */
public OIDSessionIdentifier(int initiator, short seqnum)
{
    super();
    this.initiator = initiator;
    this.sequenceNumber = seqnum;
}

/**
 * @return Returns the initiator.
 */
public Integer getInitiator()
{
    // Autoboxed on each call; getInitiatorKey hands out this boxed value.
    return this.initiator;
}

/**
 * @return Returns the sequenceNumber.
 */
public Short getSequenceNumber()
{
    return this.sequenceNumber;
}

/**
 * Generates a session sequence number.
 * 
 * @return short Session sequence number.
 */
private static short generateSequenceNumber()
{
    return RandomUtil.nextShort();
}

//----------------------------------------------------------------------
//  Begin :: Object overrides.
//----------------------------------------------------------------------

/**
 * {@inheritDoc}
 */
@Override
public boolean equals(Object aobj)
{
    if (aobj instanceof OIDSessionIdentifier)
    {
        OIDSessionIdentifier other = (OIDSessionIdentifier) aobj;
        // Equality uses the same two fields as hashCode, so equal identifiers always hash alike.
        if ((this.sequenceNumber == other.sequenceNumber) && (this.initiator == other.initiator))
        {
            return true;
        }
    }

    return false;
}

/**
 * {@inheritDoc}
 */
@Override
public int hashCode()
{
    // For example, sequence 2 and initiator 3 give 14 + 39 = 53; large initiators wrap in int
    // arithmetic, and equal identifiers still match.
    return ((this.sequenceNumber * 7) + (this.initiator * 13));
}

/**
 * {@inheritDoc}
 */
@Override
public String toString()
{
    StringBuilder buf = new StringBuilder();
    // The sequence number prints first, e.g. "oidSession{5,42}" for sequence 5 and initiator 42.
    buf.append("oidSession").append("{").append(this.sequenceNumber).append(",").append(this.initiator);
    buf.append("}");

    return buf.toString();
}

//----------------------------------------------------------------------
//  End   :: Object overrides.
//----------------------------------------------------------------------

/**
 * @return Returns session sequence key.
 */
public Object getSequenceKey()
{
    // Returns the boxed Short from getSequenceNumber.
    return getSequenceNumber();
}

/**
 * @return Returns session initiator key.
 */
public Object getInitiatorKey()
{
    return getInitiator();
}

}
