/*
 * Checks that PayResult finds resultStatus whether it comes first or last in Alipay's answer
 * string, and gives null when the field is absent.
 */
package com.lanvatia.pay.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PayResultTest {
    @Test
    public void readsTheResultStatusWhereverItStands() {
        assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"}")
                .getResultStatus());
        assertEquals("4000", new PayResult("memo={系统繁忙};result={};resultStatus={4000}").getResultStatus());
        assertNull(new PayResult("memo={}").getResultStatus());
    }
}
