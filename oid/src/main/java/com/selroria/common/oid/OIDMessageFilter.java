/*
 * Lets only non-null OIDMessage instances through and reports OIDMessage.MESSAGE_TYPE as its
 * policy type.
 */
package com.selroria.common.oid;

import com.selroria.common.nio.MessageFilter;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioMessage;

class OIDMessageFilter implements MessageFilter {

	@Override
	public MessagePolicy getType() {
		return OIDMessage.MESSAGE_TYPE;
	}

	@Override
	public boolean accepts(NioMessage message) {
		return (message != null && (message instanceof OIDMessage));
	}

}
