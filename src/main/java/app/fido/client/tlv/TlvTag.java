/*
 * Maps each UAF TLV tag to the 16-bit id that the assertion builders write through
 * AsmHelper.toBytes2.
 */
package app.fido.client.tlv;

/**
 * UAF TLV tags, numbered as in the FIDO UAF Registry of Predefined Values.
 */
public enum TlvTag {
    TAG_UAFV1_REG_ASSERTION(0x3E01),
    TAG_UAFV1_AUTH_ASSERTION(0x3E02),
    TAG_UAFV1_KRD(0x3E03),
    TAG_UAFV1_SIGNED_DATA(0x3E04),
    TAG_SIGNATURE(0x2E06),
    TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
    TAG_KEYID(0x2E09),
    TAG_FINAL_CHALLENGE(0x2E0A),
    TAG_AAID(0x2E0B),
    TAG_PUB_KEY(0x2E0C),
    TAG_COUNTERS(0x2E0D),
    TAG_ASSERTION_INFO(0x2E0E),
    TAG_AUTHENTICATOR_NONCE(0x2E0F),
    TAG_TRANSACTION_CONTENT_HASH(0x2E10);

    /**
     * Stored as a short so it fits Authenticator.attestationTypes, a List<Short>.
     */
    public final short id;
    TlvTag(int id){
        // Every tag here, up to 0x3E08, fits in a short unchanged.
        this.id = (short) id;
    }
}
