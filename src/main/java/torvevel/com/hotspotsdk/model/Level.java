/*
 * Holds a user's reward level as values fixed by the constructor. The getters give the user's
 * score, the two point thresholds, a display name, the next level's name and an image URI. With
 * these a caller can place the score between where the current level starts and where the next one
 * begins.
 */
package torvevel.com.hotspotsdk.model;

import java.net.URI;

/**
 * The user's reward level. "points" is where the current level starts and
 * "points_for_next_level" where the next one starts; score is the user's own points.
 */
public class Level {

    private final int score;
    private final int pointForNextLevel;
    private final int levelNumber;
    private final String levelName;
    private final String levelShortName;
    private final String congratsText;
    private final URI levelImage;
    private final int pointForNextLevelAmount;
    private final String levelShortNameForNextLevel;

    public Level(int score, int pointForNextLevel, int levelNumber, String levelName,
                 String levelShortName, String congratsText, URI levelImage,
                 int pointForNextLevelAmount, String levelShortNameForNextLevel) {
        this.score = score;
        this.pointForNextLevel = pointForNextLevel;
        this.levelNumber = levelNumber;
        this.levelName = levelName;
        this.levelShortName = levelShortName;
        this.congratsText = congratsText;
        this.levelImage = levelImage;
        this.pointForNextLevelAmount = pointForNextLevelAmount;
        this.levelShortNameForNextLevel = levelShortNameForNextLevel;
    }

    public int getPoints() {
        return score;
    }

    /**
     * Returns the field named pointForNextLevel, which by the class comment is where the current
     * level starts; the next level's start comes from pointForNextLevelAmount.
     */
    public int getLevelStartPoints() {
        return pointForNextLevel;
    }

    public int getNextLevelPoints() {
        return pointForNextLevelAmount;
    }

    /**
     * Prefers the short name and falls back to the full name only when the short name is null, so
     * an empty short name is still returned as it is.
     */
    public String getCurrentLevelName() {
        return levelShortName != null ? levelShortName : levelName;
    }

    public String getNextLevelName() {
        return levelShortNameForNextLevel;
    }

    public URI getImageUrl() {
        return levelImage;
    }
}
