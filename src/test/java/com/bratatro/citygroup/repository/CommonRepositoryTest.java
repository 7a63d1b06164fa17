/*
 * Checks three things the common repository returns from the stub server: the login agreement
 * text, the list of served cities, and which served city a longitude/latitude point falls in, if
 * any.
 */
package com.bratatro.citygroup.repository;

import com.bratatro.citygroup.data.model.Address;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommonRepositoryTest extends RepositoryTestBase {
    private final CommonRepository repository = CommonRepository.Companion.getInstance();

    @Test
    public void loginAgreementHasItsText() {
        assertTrue(value(repository.requestAgreement(7)).getContent().contains("用户协议"));
    }

    @Test
    public void servedCitiesHoldTheDefaultCity() {
        boolean found = false;
        // The |= keeps any earlier match, so the city may appear anywhere in the list.
        for (Address.City c : value(repository.getServiceCity())) found |= "合肥市".equals(c.getCity());
        assertTrue(found);
    }

    @Test
    public void aPointMapsToTheServedCityAroundIt() {
        Address nanjing = value(repository.getAddress(118.78, 32.05));
        assertTrue(nanjing.getInService());
        assertEquals("南京市", nanjing.getCity());
        // A point far from every served city is reported as not in service.
        assertFalse(value(repository.getAddress(87.6, 43.8)).getInService());
    }
}
