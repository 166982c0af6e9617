package kairos.client.lnmarkets;

import java.math.BigDecimal;

/** The perpetual-futures funding rate from the LN Markets ticker. */
public record FundingRate(BigDecimal rate) {
}
