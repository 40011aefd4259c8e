"""Stand-in for the admin service of the cloud profile (repositories, branches, files, projects, RAG
search and glossaries), serving the calls of AdminClientImpl and AdminApiClient. Repositories are
local git repositories read with git; RAG search really searches their Markdown, split into sections
by headings. /api/v1 calls need a Bearer JWT whose RS256 signature checks out against the sign-in
stand-in's JWK set; the user is its sub claim, and a repository that isn't the user's answers 403.

    python3 stubs/admin.py --port 8111 --jwks-url http://localhost:8110/jwks
        [--project <uuid>=<name>] --repo <uuid>=<path>,project=<uuid>,owner=<user-uuid>[,name=..][,url=..]

GET  /api/v1/repositories                                   [{id, projectId, name, url, defaultBranch, enabled}]
GET  /api/v1/repositories/{id}/branches                     [{name, default}]
GET  /api/v1/repositories/{id}/{branch}/files[/raw]?filePath=  file text (UTF-8) or bytes
GET  /api/v1/projects                                       {data: [{id, name, description, createdAt, repositories}]}
POST /api/v1/rag/search  {query, projectIds?, repositoryIds?, branch?, pageIds?, sectionPaths?, limit?}
                         -> {data: [{repositoryId, branch, pageId, sectionPath, title, snippet, score}]}
GET  /api/v1/rag/glossary/projects | repositories | branches[?repositoryId=]  -> {data: [...]}
GET  /api/v1/user/{userId}/repositories                     [GitRepo] (no token)
GET  /repository/files/{filePath}/raw | /repository/branches   ?repositoryUrl=&ref=...
     (header X-GitLab-Token: the repository's token, as listed by /api/v1/user/{userId}/repositories)
GET  /_stub/requests     every request received: {method, path, linkId}
"""
import collections
import datetime
import json
import math
import os
import re
import secrets
import time
import urllib.request

from common import Handler, HttpError, args, git, jwt_verify, serve

opts = args('Admin service stand-in',
            ('--jwks-url', {'required': True, 'help': 'JWK set URL of the sign-in stand-in'}),
            ('--project', {'action': 'append', 'default': [], 'help': 'UUID=Name'}),
            ('--repo', {'action': 'append', 'default': [],
                        'help': 'UUID=PATH,project=UUID,owner=USER-UUID[,name=..][,url=..]'}))


def spec(text):
    first, *rest = text.split(',')
    key, _, value = first.partition('=')
    return key, value, dict(x.split('=', 1) for x in rest)


STARTED = time.time()
projects, repos = {}, {}
for key, name, _ in map(spec, opts.project):
    projects[key] = {'id': key, 'name': name, 'description': None}
for key, path, extra in map(spec, opts.repo):
    path = os.path.abspath(path)
    repos[key] = {'id': key, 'dir': path, 'project': extra['project'], 'owner': extra['owner'],
                  'name': extra.get('name') or os.path.basename(path).removesuffix('.git'),
                  'url': extra.get('url') or path, 'token': secrets.token_hex(10)}
    projects.setdefault(extra['project'], {'id': extra['project'], 'name': extra['project'], 'description': None})
state = {'jwks': None, 'requests': []}
blobs = {}


def iso(ts):
    return datetime.datetime.fromtimestamp(int(ts), datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.000Z')


def claims(h):
    auth = h.headers.get('Authorization', '')
    for fresh in (False, True):
        if fresh or not state['jwks']:
            with urllib.request.urlopen(opts.jwks_url, timeout=10) as r:
                state['jwks'] = json.load(r)
        try:
            c = jwt_verify(auth[7:] if auth.startswith('Bearer ') else '', state['jwks'])
            break
        except ValueError:
            if fresh:
                raise HttpError(401, {'message': 'invalid or missing token'}, {'WWW-Authenticate': 'Bearer'})
    if c.get('exp', 0) < time.time():
        raise HttpError(401, {'message': 'token expired'}, {'WWW-Authenticate': 'Bearer'})
    return c


def own(c):
    return [r for r in repos.values() if r['owner'] == c.get('sub')]


def repo_of(c, rid):
    if rid not in repos:
        raise HttpError(404, {'message': 'Repository not found'})
    if repos[rid]['owner'] != c.get('sub'):
        raise HttpError(403, {'message': 'Access to the repository is denied'})
    return repos[rid]


def branches(r):
    out = git(r['dir'], 'for-each-ref', '--format=%(refname:short)%00%(objectname)%00%(committerdate:unix)%00%(subject)',
              'refs/heads').decode()
    return [dict(zip(('name', 'sha', 'date', 'title'), line.split('\x00'))) for line in out.splitlines()]


def default_branch(r):
    return git(r['dir'], 'symbolic-ref', '--short', 'HEAD', check=False).stdout.decode().strip() or None


def ref_of(r, branch):
    if not branch or branch not in [b['name'] for b in branches(r)]:
        raise HttpError(404, {'message': 'Branch not found'})
    return 'refs/heads/' + branch


def read(r, ref, path):
    found = git(r['dir'], 'cat-file', '-t', '%s:%s' % (ref, path), check=False).stdout.strip()
    if found != b'blob':
        raise HttpError(404, {'message': 'File not found'})
    return git(r['dir'], 'cat-file', 'blob', '%s:%s' % (ref, path))


def repo_info(r):
    return {'id': r['id'], 'projectId': r['project'], 'name': r['name'], 'url': r['url'],
            'defaultBranch': default_branch(r), 'enabled': True}


def visible_projects(c):
    ids = {r['project'] for r in own(c)}
    return [p for p in projects.values() if p['id'] in ids]


# --- /api/v1 (Bearer JWT) ----------------------------------------------------------------------

def list_repositories(h):
    h.reply(200, [repo_info(r) for r in own(claims(h))])


def list_branches(h, rid):
    r = repo_of(claims(h), rid)
    default = default_branch(r)
    h.reply(200, [{'name': b['name'], 'default': b['name'] == default} for b in branches(r)])


def file(h, rid, branch, raw):
    r = repo_of(claims(h), rid)
    data = read(r, ref_of(r, branch), h.query.get('filePath', [''])[0].lstrip('/'))
    h.send(200, data, 'application/octet-stream' if raw else 'text/plain;charset=UTF-8')


def list_projects(h):
    c = claims(h)
    h.reply(200, {'data': [dict(p, createdAt=iso(STARTED),
                                repositories=[repo_info(r) for r in own(c) if r['project'] == p['id']])
                           for p in visible_projects(c)]})


def page_ids(r, ref):
    """Page path -> page id, read from the _index.json tree (child_pages, dir_name, file_content)."""
    out = {}

    def walk(node, folder):
        if node.get('file_content') and node.get('id'):
            out[folder + node['file_content']] = node['id']
        for child in node.get('child_pages') or []:
            walk(child, folder + child['dir_name'] + '/' if child.get('dir_name') else folder)
    try:
        walk(json.loads(read(r, ref, '_index.json')), '')
    except (HttpError, ValueError, TypeError, AttributeError):
        pass
    return out


def sections(text, title):
    """(heading, text) pairs; text before the first heading goes under the page's name."""
    out, body, fence = [], [], False
    for line in text.splitlines():
        if line.lstrip().startswith(('```', '~~~')):
            fence = not fence
        heading = None if fence else re.match(r'#{1,6}\s+(.*?)[\s#]*$', line)
        if heading:
            out.append((title, '\n'.join(body).strip()))
            title, body = heading.group(1), []
        else:
            body.append(line)
    out.append((title, '\n'.join(body).strip()))
    return [s for i, s in enumerate(out) if i or s[1]]


def snippet(text, terms):
    low = text.lower()
    at = min([low.find(t) for t in terms if t in low] or [0])
    start = max(0, at - 80)
    part = ' '.join(text[start:at + 200].split())
    return ('…' if start else '') + part + ('…' if at + 200 < len(text) else '')


def rag_search(h):
    c = claims(h)
    q = json.loads(h.raw or b'{}')
    terms = set(re.findall(r'\w{2,}', (q.get('query') or '').lower()))
    if not terms:
        raise HttpError(400, {'message': 'query is required'})
    ids = q.get('repositoryIds') or []
    if any(rid not in repos or repos[rid]['owner'] != c.get('sub') for rid in ids):
        raise HttpError(403, {'message': 'Access to the repository is denied'})
    scope = [repos[rid] for rid in ids] or own(c)
    visible = {p['id'] for p in visible_projects(c)}
    if any(pid not in visible for pid in q.get('projectIds') or []):
        raise HttpError(403, {'message': 'Access to the project is denied'})
    scope = [r for r in scope if not q.get('projectIds') or r['project'] in q['projectIds']]
    hits = []
    for r in scope:
        for b in branches(r):
            if q.get('branch') not in (None, b['name']):
                continue
            ids = page_ids(r, b['sha'])
            for line in git(r['dir'], 'ls-tree', '-r', '-z', b['sha']).decode().split('\x00')[:-1]:
                meta, path = line.split('\t', 1)
                page_id, section_path = ids.get(path, path), path[:-3]
                if not path.endswith('.md') or q.get('pageIds') and page_id not in q['pageIds'] or q.get(
                        'sectionPaths') and not any(section_path.startswith(s) for s in q['sectionPaths']):
                    continue
                obj = meta.split()[2]
                if obj not in blobs:
                    blobs[obj] = git(r['dir'], 'cat-file', 'blob', obj).decode(errors='replace')
                for title, text in sections(blobs[obj], os.path.basename(section_path)):
                    words = collections.Counter(re.findall(r'\w+', text.lower()))
                    head = set(re.findall(r'\w+', title.lower()))
                    found = [t for t in terms if words[t] or t in head]
                    if found:
                        weight = sum(math.log1p(words[t]) + (1 if t in head else 0) for t in found)
                        hits.append({'repositoryId': r['id'], 'branch': b['name'], 'pageId': page_id,
                                     'sectionPath': section_path, 'title': title, 'snippet': snippet(text, found),
                                     'score': round(len(found) / len(terms) + weight / (10 * len(terms)), 4)})
    hits.sort(key=lambda x: -x['score'])
    h.reply(200, {'data': hits[:max(1, min(100, int(q.get('limit') or 10)))]})


def glossary(h, kind):
    c = claims(h)
    if kind == 'projects':
        data = [{'id': p['id'], 'name': p['name']} for p in visible_projects(c)]
    elif kind == 'repositories':
        data = [{'id': r['id'], 'name': r['name'], 'projectId': r['project']} for r in own(c)]
    else:
        rid = h.query.get('repositoryId', [None])[0]
        names = {b['name'] for r in ([repo_of(c, rid)] if rid else own(c)) for b in branches(r)}
        data = [{'value': n} for n in sorted(names)]
    h.reply(200, {'data': data})


def user_repositories(h, user_id):
    h.reply(200, [{'id': r['id'], 'service': 'GITLAB', 'url': r['url'], 'authType': 'TOKEN', 'token': r['token'],
                   'login': None, 'password': None, 'status': 'ACTIVE', 'type': 'DOCUMENTATION',
                   'enabled': True, 'localPath': None} for r in repos.values() if r['owner'] == user_id])


# --- /repository (X-GitLab-Token) --------------------------------------------------------------

def by_url(h):
    url = h.query.get('repositoryUrl', [''])[0].rstrip('/').removesuffix('.git')
    found = [r for r in repos.values() if r['url'].rstrip('/').removesuffix('.git') == url]
    if not found:
        raise HttpError(404, {'message': 'Repository not found'})
    if h.headers.get('X-GitLab-Token') != found[0]['token']:
        raise HttpError(401, {'message': '401 Unauthorized'})
    return found[0]


def gl_file(h, path):
    r = by_url(h)
    ref = ref_of(r, h.query.get('ref', [None])[0] or default_branch(r))
    h.send(200, read(r, ref, path.lstrip('/')), 'text/plain;charset=UTF-8')


def gl_branches(h):
    r = by_url(h)
    per, page = max(1, min(100, int(h.query.get('perPage', ['20'])[0]))), max(1, int(h.query.get('page', ['1'])[0]))
    default = default_branch(r)
    h.reply(200, [{'name': b['name'], 'default': b['name'] == default, 'protected': False, 'merged': False,
                   'commit': {'id': b['sha'], 'short_id': b['sha'][:8], 'title': b['title'],
                              'committed_date': iso(b['date'])}}
                  for b in sorted(branches(r), key=lambda b: b['name'])[(page - 1) * per:page * per]])


def requests_log(h):
    h.reply(200, state['requests'])


class Admin(Handler):
    routes = [('GET', r'/api/v1/repositories', list_repositories),
              ('GET', r'/api/v1/repositories/([^/]+)/branches', list_branches),
              ('GET', r'/api/v1/repositories/([^/]+)/(.+)/files(/raw)?', file),
              ('GET', r'/api/v1/projects', list_projects),
              ('POST', r'/api/v1/rag/search', rag_search),
              ('GET', r'/api/v1/rag/glossary/(projects|repositories|branches)', glossary),
              ('GET', r'/api/v1/user/([^/]+)/repositories', user_repositories),
              ('GET', r'/repository/files/(.+)/raw', gl_file),
              ('GET', r'/repository/branches', gl_branches),
              ('GET', r'/_stub/requests', requests_log)]

    def dispatch(self):
        if not self.path.startswith('/_stub/'):
            state['requests'].append({'method': self.command, 'path': self.path, 'linkId': self.headers.get('link-id')})
        super().dispatch()


if __name__ == '__main__':
    serve(Admin, opts.port)
