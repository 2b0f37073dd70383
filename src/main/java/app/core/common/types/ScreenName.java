package app.core.common.types;

public enum ScreenName {
    FeedArticleView
}
