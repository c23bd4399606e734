package cn.torvozo.model;

/**
 * A shopping-cart entry; the product screen only keeps an empty list of them.
 */
public class ShopCarmodel {
}
