package kr.co.ralnodor.devil;

/**
 * A market component as a layout's WildCardMeta sees it: the screen lifecycle it passes on to the
 * component of each market layer (MarketComponent implements it).
 */
public interface WildCardConstructorMarketComponent {
    void created();

    void pause();

    void resume();

    void destory();
}
