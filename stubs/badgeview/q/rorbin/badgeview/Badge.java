// Stand-in for QBadgeView's Badge interface (q.rorbin.badgeview): the chainable badge settings.
package q.rorbin.badgeview;

public interface Badge {
    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge stroke(int color, float width, boolean isDpValue);

    Badge setBadgeGravity(int gravity);

    int getBadgeGravity();
}
