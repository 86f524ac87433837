/*
 * Moves contract and customer data between NevilCC and this server or Clickbox. fetchContract
 * hands fetched data to an AIS repository under its SAP id and data type. changeTarif pushes
 * customer data to NevilCC. checkCustomerData fetches NevilCC's customer data and copies its
 * tarif, ICO and communication e-mail into the institution's Clickbox properties. The API clients
 * and the logged-in user come from the caller, so no connection state is kept here.
 */
package com.cz.cgm.clickboxserver.ncc.contract;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

/** Contracts and customer data of the institutions at NevilCC. */
public class ContractService {
    private static final Logger logger = LoggerFactory.getLogger(ContractService.class);

    /** Stores NCC's data of the request's type and SAP id in the AIS's repository. */
    public void fetchContract(AisInfoDto aisInfoDto, NevilCCRestApiService nevilCCRestApiService, FetchDataRequest fetchDataRequest, boolean isTest) {
        // Exceptions from fetchData are not caught here and reach the caller. A non-2xx or empty
        // answer stores nothing.
        final ResponseEntity<String> response = nevilCCRestApiService.fetchData(fetchDataRequest);
        if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody())) {
            // The body is handed over as received, so the data type chosen in the request decides
            // what is stored under that SAP id.
            aisInfoDto.getRepositoryBase().replaceContract(fetchDataRequest.getSapId(), fetchDataRequest.getDataType(), response.getBody());
            // isTest only labels the log line and does not change where the data goes.
            logger.info(String.format("NCC - smlouva %s uložena (%s)", fetchDataRequest.getSapId(), isTest ? "test" : "prod"));
        }
    }

    /** Sends the customer data to NCC; true when NCC took it. */
    public boolean changeTarif(NevilCCRestApiService nevilCCRestApiService, DataStorageRequest dataStorageRequest) {
        try {
            // A non-2xx status counts as refusal. A RestClientException from the call is logged
            // and also yields false.
            return nevilCCRestApiService.storeData(dataStorageRequest).getStatusCode().is2xxSuccessful();
        } catch (RestClientException e) {
            logger.error("NCC - nelze uložit customer data: " + e.getMessage());
            return false;
        }
    }

    /** Sets at Clickbox the tarif, ICO and communication e-mail that NCC holds for the SAP id, where they differ. */
    public void checkCustomerData(ClickboxRestApiService clickboxRestApiService, NevilCCRestApiService nevilCCRestApiService, LoggedUserDto user, String sapId, String language) {
        final FetchDataRequest fetchDataRequest = new FetchDataRequest();
        fetchDataRequest.setSapId(sapId);
        // The request carries the enum constant's name as text, here CUSTOMER_DATA.
        fetchDataRequest.setDataType(DataType.CUSTOMER_DATA.name());
        final ResponseEntity<String> response = nevilCCRestApiService.fetchData(fetchDataRequest);
        if (!response.getStatusCode().is2xxSuccessful() || Objects.isNull(response.getBody())) return;
        // The customer data JSON is read into the same DataStorageRequest type that changeTarif
        // sends.
        final DataStorageRequest customerData = new Gson().fromJson(response.getBody(), DataStorageRequest.class);
        final List<ClickboxPropertyDto> changed = new ArrayList<>();
        for (ClickboxPropertyDto property : clickboxRestApiService.getClickboxProperties(user.getJSessionId())) {
            // Property names match case-insensitively. Any other property keeps a null nccValue
            // and is skipped.
            String nccValue = null;
            if (property.getProperty().equalsIgnoreCase("tarif")) nccValue = customerData.getTarif();
            if (property.getProperty().equalsIgnoreCase("ico")) nccValue = customerData.getIco();
            if (property.getProperty().equalsIgnoreCase("communicationemail")) nccValue = customerData.getCommunicationEmail();
            // A null NevilCC value never clears a Clickbox value. For example, Clickbox tarif
            // BASIC and NevilCC tarif PLUS give one changed property with value PLUS, while equal
            // values send nothing.
            if (Objects.nonNull(nccValue) && !nccValue.equals(property.getValue())) {
                logger.info(String.format("NCC - změna %s %s -> %s", property.getProperty(), property.getValue(), nccValue));
                property.setValue(nccValue);
                changed.add(property);
            }
        }
        // Only the differing properties are sent, in one update call, and nothing is sent when
        // none changed.
        if (!changed.isEmpty()) clickboxRestApiService.updateClickboxProperties(changed, user.getJSessionId(), language);
    }
}
