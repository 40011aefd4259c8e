"""Stand-in for the sign-in service (an OpenID Connect issuer such as Keycloak) of the cloud profile.

Issues RS256 JWTs (iss, sub = a user UUID, preferred_username, azp, iat, exp) signed with an RSA key
made at start, and serves the discovery document and the JWK set that Spring's
spring.security.oauth2.resourceserver.jwt.issuer-uri reads.

    python3 stubs/signin.py --port 8110

The issuer is http://localhost:PORT (the address it is called at).
GET  /.well-known/openid-configuration   {issuer, jwks_uri, token_endpoint, ...}
GET  /jwks                               {"keys": [RSA public key]}
POST /token  form or JSON: username, user_id (default: a UUID derived from username), expires_in
             (seconds, default 3600; negative gives an expired token)  ->  {access_token, token_type, expires_in}
"""
import time
import uuid

from common import Handler, args, b64u, jwt_sign, rsa_key, serve

opts = args('Sign-in (OIDC issuer) stand-in')
BITS = 2048
N, E, D = rsa_key(BITS)
KID = b64u(N.to_bytes(BITS // 8, 'big')[:9])


def issuer(h):
    return 'http://%s' % h.headers.get('Host', 'localhost:%d' % opts.port)


def discovery(h):
    iss = issuer(h)
    h.reply(200, {'issuer': iss, 'jwks_uri': iss + '/jwks', 'token_endpoint': iss + '/token',
                  'id_token_signing_alg_values_supported': ['RS256'], 'subject_types_supported': ['public'],
                  'response_types_supported': ['token'], 'grant_types_supported': ['password']})


def jwks(h):
    h.reply(200, {'keys': [{'kty': 'RSA', 'use': 'sig', 'alg': 'RS256', 'kid': KID,
                            'n': b64u(N.to_bytes(BITS // 8, 'big')), 'e': b64u(E.to_bytes(3, 'big'))}]})


def token(h):
    p = h.params()
    username = p.get('username') or 'user'
    sub = p.get('user_id') or str(uuid.uuid5(uuid.NAMESPACE_URL, 'user:' + username))
    now = int(time.time())
    ttl = int(p.get('expires_in') or 3600)
    claims = {'iss': issuer(h), 'sub': sub, 'preferred_username': username,
              'azp': 'axenapi-mcp', 'iat': min(now, now + ttl - 60), 'exp': now + ttl,
              'jti': str(uuid.uuid4()), 'typ': 'Bearer'}
    h.reply(200, {'access_token': jwt_sign(claims, N, D, KID), 'token_type': 'Bearer', 'expires_in': ttl})


class SignIn(Handler):
    routes = [('GET', r'/\.well-known/openid-configuration', discovery),
              ('GET', r'/jwks', jwks),
              ('POST', r'/token', token)]


if __name__ == '__main__':
    serve(SignIn, opts.port)
