/*
 * Plain holder pairing a beer type with a price, both kept as strings.
 */
package com.gmail.at.stolea.ringtonesroulette.misc;

public class Beer {
    public String beerType;
    public String beerPrice;
    public Beer(){}
    public Beer(String type, String price){
        this.beerType = type;
        this.beerPrice = price;
    }
}
