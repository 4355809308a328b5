/*
 * Describes the home screen's content. The detailed home gives the slideshow's overviews and the
 * web blocks below it with their heights. It also tells whether a postcard is offered and the URL
 * of its frames.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

import java.util.List;

/**
 * The home screen: a slideshow of items, web blocks and an optional postcard.
 */
public interface Home extends Item {

    interface Overview extends Home, Item.Overview {
    }

    interface Detailed extends Home, Item.Detailed {

        /**
         * The items of the slideshow, shown by their images.
         */
        @NotNull
        List<? extends Item.Overview> getContent();

        @NotNull
        List<Block> getBlocks();

        boolean hasPostcard();

        /**
         * The URL of the frames that the postcard screen offers.
         */
        String getPostcardFramesUrl();

        /**
         * A web page shown below the slideshow.
         */
        interface Block {

            @NotNull
            String getUrl();

            /**
             * In dp.
             */
            int getHeight();
        }
    }
}
