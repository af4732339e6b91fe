package com.jalrato.iax;

/**
 * IAX2 full frame types (RFC 5456, section 8.2), carried in byte 10 of a full frame.
 */
public enum FrameType {
    /**
     * Match by getValue, not ordinal: DTMF_END has ordinal 0 but value 1.
     */
    DTMF_END(0x01),
    VOICE(0x02),
    VIDEO(0x03),
    CONTROL(0x04),
    NULL(0x05),
    IAX(0x06),
    TEXT(0x07),
    IMAGE(0x08),
    HTML(0x09),
    COMFORT_NOISE(0x0A),
    MODEM(0x0B),
    DTMF_BEGIN(0x0C);

    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
