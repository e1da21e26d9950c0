package com.renratia.lifeshop

/** The shop's server: MOCK reads the bundled MockProducts.json, the others a life server. */
enum class ShopMode {
    MOCK, DEVELOP, STAGE, PRODUCTION
}
