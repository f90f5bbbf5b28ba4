package cn.elrozo.coach.location;

public final class R {
    private R() {}
}
