package com.selroria.common;

/**
 * How a listing was found trustworthy.
 */
public enum VerificationMode {
    /** vouched for by a certificate that the Selroria CA issued */
    SELRORIA
}
