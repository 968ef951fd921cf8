package ao.angoway.loja;

public final class R {
    private R() {
    }
}
