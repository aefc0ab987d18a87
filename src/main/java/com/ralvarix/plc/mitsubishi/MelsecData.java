/*
 * Carries one value as hex text, a decimal int and bit text.
 */
package com.ralvarix.plc.mitsubishi;

import lombok.Data;

@Data
public class MelsecData {
    String hexString;
    int decimal;
    String bitData;
}
